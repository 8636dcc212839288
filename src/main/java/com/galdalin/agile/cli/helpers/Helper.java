/*
 * Base class for the agile helpers that holds the client they make their calls through.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;

public class Helper {

    protected AgileClient client;

    static final int CHUNK_SIZE = 100;

    public Helper(AgileClient client) {
        this.client = client;
    }
}
