/*
 * The base server reply: a success flag and a message read from the response body.
 */
package com.example.pos;

public class SimpleResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }
}
