/*
 * A background task started by AccountLoader.startTokenFetch; it fetches the auth token and hands
 * the result to onResult.
 */
package com.baidu.util;

class TokenFetcher implements Runnable {
    final AccountLoader loader;

    TokenFetcher(AccountLoader al) {
        loader = al;
    }

    @Override
    public void run() {
        String strToken = null;
        try {
            // After destroy the fetch is skipped and the token stays null.
            if ((null != loader.account) && (null != loader.handler)) {
                strToken = loader.account.getAuthToken(true);
            }
        } catch (Throwable t) {
        }
        // Any throwable was swallowed above, so this still runs with null, which AccountLoader.run
        // reports as failure.
        loader.onResult(strToken);
    }
}
