/*
 * Lets a caller of IpcProvider.sendRequest name the handler that should serve it.
 */
package com.ixvotec.ipc;

public interface IpcEndpoint {

    /**
     * The id of the IpcRequestHandler that serves this endpoint's requests.
     */
    int getIpcId();
}
