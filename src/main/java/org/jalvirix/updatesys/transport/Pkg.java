/*
 * Builds the client side of a package request and decodes the server's reply into one typed
 * response. Request values come from URL-parameter getters that read the UpdateClient and its
 * ExtensionManager, with requested installs and uninstalls snapshotted at construction.
 * parseServerResponse accepts either a JSON object or a CRLF line format. It sets responseStatus,
 * fills the response field matching it and passes the server timestamp and pong on to the client.
 * When parsing ends without a TransportException, resetInstallException hands the exception
 * captured by getExceptionUrlParameter back to the client.
 */
package org.jalvirix.updatesys.transport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.ErrorResponse;
import org.jalvirix.updatesys.transport.exchange.LastChanceResponse;
import org.jalvirix.updatesys.transport.exchange.NoChangesResponse;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PongResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.ErrorJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.NoChangesJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.WaitJsonResponse;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.encoding.Base64;

/**
 * Package request. Depending on the response of the server, the matching
 * response object is filled.
 *
 *
 */
public class Pkg implements DataExchange<Pkg> {

    protected final UpdateClient           updateClient;
    private final ExtensionManager         optionalsManager;
    /**
     * Set by each parse. Only the response field selected by this status is current; the others
     * keep values from earlier parses or stay null.
     */
    private ResponseStatus                 responseStatus;
    private PackageResponseInterface       packageResponse;
    private WaitResponseInterface          waitResponse;
    private ErrorResponseInterface         errorResponse;
    private NoChangesResponseInterface     noChangesResponse;
    private LastChanceResponseInterface    lastChanceResponse;
    private Up2DateResponseInterface       up2DateResponse;
    /**
     * Requested install and uninstall ids, copied from the extension manager when this object is
     * built, so the eip and eir parameters do not see later changes to the manager's requests.
     */
    protected ArrayList<String>            eip;
    protected ArrayList<String>            eir;

    /**
     * Returns the snapshot list itself, unlike getEipList, which returns a copy.
     */
    public ArrayList<String> getEip() {
        return eip;
    }

    public Pkg(UpdateClient updateClient) {

        this.updateClient = updateClient;
        this.optionalsManager = updateClient.getExtensionManager();
        this.eip = new ArrayList<String>(optionalsManager.getRequestedInstalls());
        this.eir = new ArrayList<String>(optionalsManager.getRequestedUninstalls());
    }

    public Pkg(UpdateClient updateClient, PackageResponseInterface response) {
        this(updateClient);
        // Presets the package response; a later parse with URL status replaces it.
        this.packageResponse = response;
    }

    @Override
    public String buildCustomURL() {
        return null;
    }

    public String getDedupUrlParameter() {
        DeduplicationMode mode = updateClient.getDeduplicationMode();

        // A client without a deduplication mode sends NONE.
        if (mode == null) {
            return DeduplicationMode.NONE.name();
        }
        return mode.name();
    }

    public int getAwfcxzUrlParameter() {

        return 1;
    }

    public ErrorResponseInterface getErrorResponse() {
        return this.errorResponse;

    }

    public Up2DateResponseInterface getUp2DateResponse() {
        return this.up2DateResponse;

    }

    public String getEidUrlParameter() {

        StringBuilder sb = new StringBuilder();
        // Joins the ids with commas and no spaces, so an empty list yields an empty string; the
        // eir and eip getters below join the same way.
        for (String s : getEidList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Unlike eip and eir, reads the manager live: installed ids plus requested installs, each
     * skipped if it is also requested for uninstall. Example: installed [a,b], installs [c] and
     * uninstalls [b] give [a,c]. An id that is both installed and requested for install appears
     * twice.
     */
    public List<String> getEidList() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String s : optionalsManager.getInstalled()) {

            if (optionalsManager.getRequestedUninstalls().contains(s)) {
                continue;
            }
            ret.add(s);
        }
        for (String s : optionalsManager.getRequestedInstalls()) {

            if (optionalsManager.getRequestedUninstalls().contains(s)) {
                continue;
            }
            ret.add(s);
        }
        return ret;

     
    }

    public String getEirUrlParameter() {

        StringBuilder sb = new StringBuilder();

        for (String s : this.getEirList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public List<String> getEirList() {

        // Returns a copy so callers cannot change the snapshot.
        return new ArrayList<String>(this.eir);
    }

    public String getEipUrlParameter() {

        StringBuilder sb = new StringBuilder();

        for (String s : this.getEipList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public List<String> getEipList() {

        return new ArrayList<String>(this.eip);
    }

    public int getDstUrlParameter() {
        return updateClient.getForcedDestRevision();
    }

    public String getLngUrlParameter() {
        return TranslationFactory.getDesiredLanguage();
    }

    public int getChlgUrlParameter() {
        // Sends 1 when the client has the changelog enabled, else 0; getJdiffUrlParameter maps jar
        // merging the same way.
        return updateClient.isChangeLogEnabled() ? 1 : 0;
    }

    public int getJdiffUrlParameter() {
        return updateClient.isJarMergingEnabled() ? 1 : 0;
    }

    public LastChanceResponseInterface getLastChanceResponse() {
        return this.lastChanceResponse;
    }

    public NoChangesResponseInterface getNoChangesResponse() {
        return this.noChangesResponse;
    }

    public PackageResponseInterface getPackageResponse() {
        return this.packageResponse;
    }

    @Override
    public byte[] getPostData() throws TransportException {

        return null;
    }

    @Override
    public Pkg getResponseObject() {

        return this;
    }

    public ResponseStatus getResponseStatus() {
        return this.responseStatus;
    }

    public int getRevUrlParameter() {
        return updateClient.getCurrentRevision().getId();

    }

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public WaitResponseInterface getWaitResponse() {
        return this.waitResponse;
    }

    protected void setPong(PongResponseInterface pongResponse) {

        if (pongResponse != null) {
            // Nothing is forwarded when the response carries no pong object.
            updateClient.setPong(pongResponse.getPong());
        }
    }

    private InstallException installException = null;

    public String getExceptionUrlParameter() {

        // Remembers the exception it reads so resetInstallException can hand exactly that one back
        // after parsing. With none, the remembered value is cleared and the parameter is null.
        InstallException installException = updateClient.getLastInstallException(null);
        if (installException == null) {
            this.installException = null;
            return null;
        }
        this.installException = installException;
        return getStackTrace(installException);

    }

    /**
     * Upper bound, in characters, for the encoded trace sent as a URL parameter.
     */
    final static int MAX_STACKTRACE_LENGTH = 800;

    protected String getStackTrace(Throwable e) {
        if (e != null) {
            String stackTrace;
            // Prefers a FailedActionException found by Exceptions.getInstanceof, so its trace is
            // sent instead of the outer exception's.
            FailedActionException failedActionException = Exceptions.getInstanceof(e, FailedActionException.class);
            if (failedActionException != null) {
                stackTrace = Exceptions.getStackTrace(failedActionException);
            } else {
                stackTrace = Exceptions.getStackTrace(e);
            }
           
            try {
               
                // Working copy that the loop shortens from its end.
                StringBuilder sb=new StringBuilder(stackTrace);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                while(true) {
                    // gzip and base64 the trace, cutting 10 chars per round until it fits
                bos.reset();
                // A fresh GZIP stream is needed each round because close finishes the stream, and
                // the reset before it empties the buffer so rounds do not pile up.
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
             
                gzos.write(sb.toString().getBytes("UTF-8"));
                gzos.close();
                String ret = Base64.encodeToString(bos.toByteArray());
                // Example: if the first round encodes to 850 chars, 10 chars are cut from the end
                // and the trace is compressed again, repeating until the result is at most 800.
                if(ret.length()<=MAX_STACKTRACE_LENGTH) { 
                    return ret;
                }
                sb.setLength(sb.length()-10);
                }
               

            } catch (Throwable e1) {
                // Any failure in the loop falls back to the uncompressed trace cut to 800 chars,
                // including setLength going negative once fewer than 10 chars remain.
                if (stackTrace.length() > MAX_STACKTRACE_LENGTH) {
                    return stackTrace.substring(0, MAX_STACKTRACE_LENGTH);
                }
                return stackTrace;
            }

        }
        return null;
    }

    protected void resetInstallException() {

        // Passes back the exception captured by the last getExceptionUrlParameter call, or null
        // when there was none.
        this.updateClient.getLastInstallException(this.installException);

    }

    /**
     * Both stay -1 until a JSON reply carries a positive timestamp.
     */
    private long timeStampOffset = -1;
    private long timeStamp       = -1;

    public long getServerTimeStamp() {
        return timeStamp;
    }

    public long getTimeStampOffset() {
        return timeStampOffset;
    }

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {
        // Records whether a TransportException is leaving, so the finally block skips
        // resetInstallException in that case only; other exceptions still reach it.
        boolean transportException = false;
        try {
            try {

                String responseString = new String(buffer, "UTF-8").trim();

                updateClient.getLogger().info(responseString);

                // Text framed by braces is read as JSON; anything else falls to the line format
                // below.
                if (responseString.startsWith("{") && responseString.endsWith("}")) {
                    // new Data Format
                    try {
                        final ServerJsonResponse jsonResponse = JSonStorage.restoreFromString(responseString, ServerJsonResponse.TYPEREF);
                        if (jsonResponse == null) {
                            throw new TransportException("Unsupported ServerJsonResponse:" + responseStatus);
                        } else {
                            // Example: a local clock of 1000500 and a server timestamp of 1000000
                            // give an offset of 500, which is also handed to the client.
                            if (jsonResponse.getTimeStamp() > 0) {
                                timeStamp = jsonResponse.getTimeStamp();
                                timeStampOffset = System.currentTimeMillis() - getServerTimeStamp();
                                updateClient.setTimeStampOffset(this.getTimeStampOffset());
                            }
                            responseStatus = jsonResponse.getStatus();
                            // The reply is restored a second time as the status-specific type, and
                            // every branch except ERROR forwards its pong. LASTCHANCE has no JSON
                            // branch and ends in the default's TransportException.
                            switch (jsonResponse.getStatus()) {
                            case WAIT:
                                waitResponse = JSonStorage.restoreFromString(responseString, WaitJsonResponse.TYPEREF);
                                setPong(waitResponse);
                                break;
                            case EMPTY:
                                noChangesResponse = JSonStorage.restoreFromString(responseString, NoChangesJsonResponse.TYPEREF);
                                setPong(noChangesResponse);
                                break;
                            case OK:
                                up2DateResponse = JSonStorage.restoreFromString(responseString, Up2DateJsonResponse.TYPEREF);
                                setPong(up2DateResponse);
                                break;
                            case URL:
                                packageResponse = JSonStorage.restoreFromString(responseString, PackageJsonResponse.TYPEREF);
                                setPong(packageResponse);
                                break;
                            case ERROR:
                                errorResponse = JSonStorage.restoreFromString(responseString, ErrorJsonResponse.TYPEREF);
                                break;

                            default:
                                throw new TransportException("Unsupported ServerJsonResponse:" + responseStatus);
                            }
                        }
                    } catch (final JSonMapperException e) {
                        // Mapper failures are logged, then rethrown as TransportException.
                        updateClient.getLogger().log(e);
                        throw new TransportException(e);
                    }

                } else {
                    final String[] lines = responseString.split("\r\n");

                    // The first line must name a ResponseStatus constant, otherwise valueOf throws
                    // IllegalArgumentException, which is not among the wrapped exceptions. Each
                    // response class receives all lines to parse.
                    responseStatus = ResponseStatus.valueOf(lines[0]);
                    switch (responseStatus) {
                    case WAIT:
                        waitResponse = new WaitResponse(lines);
                        break;
                    case EMPTY:
                        noChangesResponse = new NoChangesResponse(lines);
                        break;
                    case URL:
                        packageResponse = new PackageResponse(lines);
                        break;
                    case ERROR:
                        errorResponse = new ErrorResponse(lines);
                        break;
                    case LASTCHANCE:
                        lastChanceResponse=new LastChanceResponse(lines);
                        break;
                    // OK in the line format sets only the status and fills no response object.
                    case OK:
                    default:
                        // do nothing
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Encoding, number-format and malformed-URL errors are all rethrown as
                // TransportException, so callers see one checked type.
                throw new TransportException(e);
            } catch (NumberFormatException e) {
                throw new TransportException(e);
            } catch (MalformedURLException e) {
                throw new TransportException(e);
            }
        } catch (TransportException e) {
            transportException = true;
            throw e;
        } finally {
            if (!transportException) {

                // Runs after a normal return and after exceptions other than TransportException.
                resetInstallException();
            }
        }

    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }
}
