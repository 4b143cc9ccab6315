package com.jalveren.editor

/** 将 `(String) -> Unit` 调用转发到 [Bridge.evalJs]。 */
internal class BridgeExecutorEvalJs(private val bridge: Bridge) : (String) -> Unit {
    /**
     * The script string is passed through unchanged, so the caller must quote any embedded values.
     */
    override fun invoke(js: String) = bridge.evalJs(js)
}
