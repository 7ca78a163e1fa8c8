// Stand-in for the web app's JavaScript: posts a plugin call to the bridge's "androidBridge"
// interface as Capacitor's JavaScript does, and returns the reply that the bridge sends back.
package com.telnedex.app

import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.robolectric.Shadows.shadowOf

class WebPage(activity: BridgeActivity) {
    private val webView = shadowOf(activity.bridge.webView)
    private var callbackId = 0

    /**
     * Unlike Capacitor's page, which waits for a reply without limit, this gives up after 1000
     * polls about 5 ms apart.
     */
    fun call(pluginId: String, methodName: String, options: String = "{}"): JSObject {
        val id = (++callbackId).toString()
        val message = JSObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", JSObject(options))
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        // The plugin answers on the bridge's own thread; its reply reaches the page through the main looper.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = webView.lastEvaluatedJavascript
            if (js != null && js.contains("\"callbackId\":\"$id\"")) {
                return JSObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            Thread.sleep(5)
        }
        throw AssertionError("No reply to $pluginId.$methodName")
    }
}
