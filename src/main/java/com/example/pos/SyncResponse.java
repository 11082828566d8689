package com.example.pos;

// The server's answer to an upload: success and message
public class SyncResponse extends SimpleResponse {
}
