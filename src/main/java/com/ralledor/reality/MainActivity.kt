/*
 * Hosts the launcher: onCreate either starts it at once or shows the activation screen, whose
 * onActivated callback starts it later. startLauncher creates the app manager, sensors, renderer,
 * GL view, gravity and AI engines. It connects their callbacks to each other and to three Compose
 * states that HUDOverlay reads, then shows the GL view with the HUD drawn over it. The lifecycle
 * methods resume, pause and clean up those parts only once launcherStarted is true, because the
 * lateinit fields are unassigned before that.
 */
package com.ralledor.reality

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.ralledor.reality.ai.NovaAIEngine
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.LicenseManager
import com.ralledor.reality.core.SensorEngine
import com.ralledor.reality.core.reloadInstalledApps
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.graphics.NovaSurfaceView
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.physics.LauncherGravityEngine
import com.ralledor.reality.ui.HUDOverlay
import com.ralledor.reality.ui.NovaActivationScreen
import kotlinx.coroutines.launch

/**
 * The home screen. Until a valid activation key is stored it shows the activation screen; then
 * startLauncher builds the 3D scene with the HUD over it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned only inside startLauncher; touching any of these while only the activation screen
     * is shown throws UninitializedPropertyAccessException, which is why every lifecycle method
     * checks launcherStarted first.
     */
    lateinit var appManager: AppManager
    lateinit var sensorEngine: SensorEngine
    lateinit var renderer: NovaRenderer
    lateinit var surfaceView: NovaSurfaceView
    lateinit var gravityEngine: LauncherGravityEngine
    lateinit var aiEngine: NovaAIEngine

    /** HUD state that the 3D view's gestures change. */
    val drawerOpen = mutableStateOf(false)
    /**
     * Set true by a downward swipe on the 3D view, together with renderer.isLockScreenActive, and
     * handed to HUDOverlay.
     */
    val locked = mutableStateOf(false)
    /**
     * Holds the app a long press on the 3D view picked; selecting an app by tap resets it to null.
     */
    val inspectApp = mutableStateOf<App3DObject?>(null)

    /**
     * Makes a second startLauncher call a no-op and lets onResume, onPause and onDestroy skip
     * their work while the launcher has not been built.
     */
    private var launcherStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already activated means the launcher is built during onCreate; otherwise the activation
        // screen calls startLauncher itself once a key is accepted.
        if (LicenseManager.isActivated(this)) {
            startLauncher()
        } else {
            setContent { NovaActivationScreen(onActivated = ::startLauncher) }
        }
    }

    /** Creates and joins the launcher's parts and shows them; runs once, behind the licence gate. */
    fun startLauncher() {
        if (launcherStarted) return
        launcherStarted = true
        appManager = AppManager(this)
        sensorEngine = SensorEngine(this)
        renderer = NovaRenderer(this, appManager, sensorEngine)
        surfaceView = NovaSurfaceView(this, renderer)
        gravityEngine = LauncherGravityEngine()
        aiEngine = NovaAIEngine(appManager, renderer)

        // Wiring: a launch from the scene opens the app, a shake resets the gravity layout, and
        // taps, long presses and vertical swipes on the GL view update the HUD states and renderer
        // modes.
        renderer.onAppLaunchedCallback = appManager::launchApp
        sensorEngine.onShake = gravityEngine::triggerShakeReset
        surfaceView.onAppSelected = { inspectApp.value = null }
        surfaceView.onAppLongPressed = { inspectApp.value = it }
        surfaceView.onSwipeUpAction = {
            drawerOpen.value = true
            renderer.isAllAppsMode = true
        }
        surfaceView.onSwipeDownAction = {
            locked.value = true
            renderer.isLockScreenActive = true
        }

        setContent {
            Box(Modifier.fillMaxSize()) {
                AndroidView(factory = { surfaceView }, modifier = Modifier.fillMaxSize())
                HUDOverlay(appManager, renderer, gravityEngine, aiEngine, drawerOpen, locked, inspectApp)
            }
        }
        // Apps load in a coroutine bound to this activity's lifecycle, so the scene appears before
        // loading finishes and the work is cancelled if the activity is destroyed.
        lifecycleScope.launch { reloadInstalledApps(appManager) }
        // Called from onCreate the state is only CREATED and onResume resumes the parts later;
        // called from the activation screen, onResume has already run while launcherStarted was
        // false, so they are resumed here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) resumeLauncher()
    }

    private fun resumeLauncher() {
        surfaceView.onResume()
        sensorEngine.start()
        renderer.motionEngine.start()
        appManager.startWatchingPackages()
    }

    override fun onResume() {
        super.onResume()
        if (launcherStarted) resumeLauncher()
    }

    /**
     * Stops exactly what resumeLauncher started, so the accelerometer listener and the package
     * watching are not left running while the activity is in the background.
     */
    override fun onPause() {
        if (launcherStarted) {
            surfaceView.onPause()
            sensorEngine.stop()
            renderer.motionEngine.stop()
            appManager.stopWatchingPackages()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (launcherStarted) {
            // cleanUp is tried first; if it throws UninitializedPropertyAccessException, only the
            // battery widget's receiver is unregistered, as the existing catch comment explains.
            try {
                renderer.cleanUp()
            } catch (e: UninitializedPropertyAccessException) {
                // No GL surface was ever created, so only the battery receiver is registered.
                renderer.batteryWidget.unregister(this)
            }
        }
        super.onDestroy()
    }
}
