/*
 * Holds the string keys, action names and reply words used in the Json messages exchanged with the
 * message service, shared across the package by static import.
 */
package io.aldaza.outbox;

class Constants {

    static final String KEY_ACTION = "action";
    static final String KEY_TO = "to";
    static final String KEY_ORIGIN = "origin";
    static final String KEY_TARGET = "target";
    static final String KEY_UID = "uid";
    static final String KEY_UIDS = "uids";
    static final String KEY_ERROR = "error";
    static final String KEY_PARENT = "parent";
    static final String KEY_DEBUG = "debug";
    static final String KEY_PUSHID = "pushid";
    static final String KEY_FETCH = "fetch";
    static final String KEY_EXIST = "exist";
    static final String KEY_ID = "id";
    /**
     * re holds the tik that a response answers; an inbox passed to Outbox.put is filtered on it.
     */
    static final String KEY_RE = "re";
    /**
     * tik numbers outgoing messages in Outbox.put and is matched by ack replies; tok and seq order
     * incoming messages in the Messenger cache.
     */
    static final String KEY_TIK = "tik";
    static final String KEY_TOK = "tok";
    static final String KEY_SEQ = "seq";
    /**
     * A nonzero set starts a stream or replaces a cached entry, end lets one message move sequence
     * across a range, and ack confirms a sent tik.
     */
    static final String KEY_SET = "set";
    static final String KEY_ACK = "ack";
    static final String KEY_END = "end";
    /**
     * Both are filled by APIClient.add: subject with the user, and myseq with the time unless it
     * is already present.
     */
    static final String KEY_MYSEQ = "myseq";
    static final String KEY_SUBJECT = "subject";
    /**
     * Carries the message bytes Base64-encoded; Messenger strips the field before notifying.
     */
    static final String KEY_PAYLOAD = "payload";
    static final String KEY_ENDPOINT = "endpoint";
    static final String KEY_RESPONSE_UIDS = "response.uids";
    static final String KEYWORD_CLOUD = "cloud";
    static final String KEYWORD_REST = "rest";
    static final String ENDPOINT_REQUEST = "request";
    static final String BAD_ACCESS = "bad access";
    /**
     * bind is the first request after each Messenger connect and carries uid and fetch.
     */
    static final String ACTION_BIND = "bind";
    static final String ACTION_REGISTER = "unit.add";
    static final String ACTION_UNREGISTER = "unit.del";
    static final String ACTION_SUBSCRIBE = "unit.group";
    static final String ACTION_UNSUBSCRIBE = "unit.break";
    static final String ACTION_RESOLVE = "unit.resolve";
    static final String ACTION_EXIST = "unit.exist";
    static final String ACTION_REGISTER_PUSH = "gcm.register";
    static final String API_RESPONSE = "response";
    static final String API_RESULT = "result";
    static final String API_SUCCESS = "success";
    static final String API_FAILURE = "failure";
    static final String API_UNKNOWN = "unknown";
    static final String API_YES = "yes";
    static final String API_NO = "no";

}
