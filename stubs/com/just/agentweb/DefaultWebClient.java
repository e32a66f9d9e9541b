// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb): only its OpenOtherPageWays setting.
package com.just.agentweb;

public final class DefaultWebClient {
    private DefaultWebClient() {
    }

    /** Whether a link to another app's scheme may open that app; DISALLOW never opens it. */
    public enum OpenOtherPageWays {
        DISALLOW
    }
}
