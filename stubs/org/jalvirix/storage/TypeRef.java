package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for the library's TypeRef: carries a full generic type, taken from the anonymous
 * subclass ({@code new TypeRef<X>(){}}) or from the given class.
 */
public abstract class TypeRef<T> {

    private final Type type;

    protected TypeRef() {
        final Type superType = this.getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType)) {
            throw new IllegalArgumentException("TypeRef must be created as a parameterized subclass: new TypeRef<X>(){}");
        }
        this.type = ((ParameterizedType) superType).getActualTypeArguments()[0];
    }

    public TypeRef(final Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }
}
