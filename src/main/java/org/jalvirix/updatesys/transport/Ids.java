/*
 * Parses a CRLF-separated server reply, whose first line must be IDS, into an array of ids split
 * from the comma-separated third line.
 */
package org.jalvirix.updatesys.transport;

import org.jalvirix.updatesys.client.UpdateClient;

public class Ids extends Pkg {

    public String[] list() {
        return ids;
    }

    private String[] ids;

    public Ids(UpdateClient updateClient) {
        super(updateClient);
    }

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {

        try {
            updateClient.getLogger().info(new String(buffer, "UTF-8"));
            final String[] lines = new String(buffer, "UTF-8").split("\r\n");
            if ("IDS".equals(lines[0])) {

                // Example: the three lines IDS, x and a,b give [a, b], and exactly two lines give
                // an empty array. A lone line makes lines[2] throw, which the generic catch below
                // turns into a TransportException.
                if (lines.length == 2) {

                    ids = new String[] {};

                } else {

                    ids = lines[2].split(",");
                }

            } else {
                throw new TransportException("Invalid Response Format: " + new String(buffer, "UTF-8"));
            }
        } catch (TransportException e) {

            throw e;
        } catch (Exception e) {
            throw new TransportException(e);

        }

    }

}
