package com.cybevex.NewsJet.OneNote;

/**
 * The outcome of a OneNote request: the HTTP response code (or the code of a failed connection)
 * and its message.
 */
public class ApiResponse {
    private int responseCode;
    private String responseMessage;

    public ApiResponse(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
