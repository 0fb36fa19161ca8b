/*
 * Callbacks through which Connector reports connection and input events.
 */
package io.aldaza.outbox;

interface IOListener {

    void onConnect();

    void onInput(String buffer);

    void onDrop();

}
