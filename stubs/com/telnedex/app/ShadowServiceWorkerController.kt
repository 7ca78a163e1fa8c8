// Stand-in for the phone's WebView service-worker controller, which Robolectric lacks: a shadow
// whose getInstance() gives Capacitor's Bridge a controller. No service worker runs here, so the
// client that the Bridge hands it is never called.
package com.telnedex.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            // Android returns the service-worker settings here; this stub throws instead.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
