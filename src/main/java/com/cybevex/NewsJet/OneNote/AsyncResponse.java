/*
 * Callback that receives an ApiResponse once a background request completes.
 */
package com.cybevex.NewsJet.OneNote;

public interface AsyncResponse {
    void processFinish(ApiResponse result);
}
