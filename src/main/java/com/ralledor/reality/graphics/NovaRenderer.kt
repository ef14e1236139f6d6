/*
 * Drives a 3D launcher scene on the GLSurfaceView's GL thread. onSurfaceCreated compiles shaders,
 * builds and uploads meshes, makes the clock texture and starts motion sensing. onSurfaceChanged
 * records the viewport size for drawing and for pickApp. Each onDrawFrame eases the lock, drawer,
 * zoom and scroll state, advances the engines and widgets with one clamped time step, then draws
 * skybox, grid, widgets, apps and particles. All draws share one model matrix and the shader
 * programs, and pickApp finds apps by the same offsets and fade rule that renderApps draws them
 * with.
 */
package com.ralledor.reality.graphics

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock

import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.SensorEngine
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.math.Matrix4f
import com.ralledor.reality.math.Ray
import com.ralledor.reality.math.Vector3
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.spatial.DepthLayerManager
import com.ralledor.reality.spatial.MotionEngine
import com.ralledor.reality.spatial.ParallaxCamera
import com.ralledor.reality.spatial.SpatialAnimationEngine
import com.ralledor.reality.widgets.BatteryReactorWidget
import com.ralledor.reality.widgets.ClockCrystalWidget
import com.ralledor.reality.widgets.WeatherPlanetWidget

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A GLSurfaceView renderer that owns the GL resources created in onSurfaceCreated and released in
 * cleanUp. Each frame it updates the widgets, then draws the skybox, the grid, the widgets, the apps
 * and the particles in that order.
 */
class NovaRenderer(
    private val context: Context,
    val appManager: AppManager,
    val sensorEngine: SensorEngine
) : GLSurfaceView.Renderer {

    // Subsystem Engines
    val motionEngine = MotionEngine(context)
    /**
     * The same camera is given to the animation engine below, and its view and projection matrices
     * are used by every draw and by pickApp.
     */
    val camera = ParallaxCamera()
    val depthLayerManager = DepthLayerManager()
    var currentWorld: WorldTheme = WorldTheme.SPATIAL_LUXURY

    // Active Widgets
    val batteryWidget = BatteryReactorWidget(context)
    val clockWidget = ClockCrystalWidget()
    val weatherWidget = WeatherPlanetWidget()
    
    // Particles
    val particleSystem = ParticleSystem(400)
    /**
     * Holds the camera and particle system created above, so its genesis and warp effects act on
     * the instances this renderer updates and draws.
     */
    val spatialAnimationEngine = SpatialAnimationEngine(camera, particleSystem)

    // Geometries
    private lateinit var sphereMesh: Mesh
    /**
     * These meshes stay unset until onSurfaceCreated, so cleanUp before then throws when it
     * reaches them.
     */
    private lateinit var unitQuadMesh: Mesh
    private lateinit var crystalMesh: Mesh
    private lateinit var quadMesh: Mesh
    private lateinit var skyboxMesh: Mesh

    // Shaders
    private var skyboxShader: ShaderProgram? = null
    /**
     * A null shader makes its render pass return before drawing anything.
     */
    private var objectShader: ShaderProgram? = null
    private var particleShader: ShaderProgram? = null
    private var gridShader: ShaderProgram? = null

    /**
     * Reused for every object drawn; each draw resets it with identity() and uploads it before the
     * next object overwrites it.
     */
    private val modelMatrix = Matrix4f()
    
    // Dimensions
    var viewportWidth = 1080
    /**
     * Placeholder size until onSurfaceChanged reports the real surface.
     */
    var viewportHeight = 2400
    
    // Drawer state
    var isAllAppsMode = false
    /**
     * Eased each frame toward 1 in drawer mode and toward 0 otherwise, 14% of the gap per frame.
     */
    var allAppsTransition = 0f
    
    // Lock Screen state
    var isLockScreenActive = false
    /**
     * Eased each frame by 16% of the remaining gap; from 0 it reaches 0.16 after one frame and
     * about 0.29 after two.
     */
    var lockTransition = 0f // 1 = fully locked, 0 = unlocked
    
    // Scroll state
    var targetHomeScrollX = 0f
    /**
     * The value actually drawn; renderApps moves it 16% of the way to targetHomeScrollX each
     * frame.
     */
    var homeScrollX = 0f
    /**
     * Called by launchAppWithWarp once the warp animation reports the launched app.
     */
    var onAppLaunchedCallback: ((App3DObject) -> Unit)? = null

    /**
     * Sum of clamped frame steps, so it stays behind wall time after stalls; passed to shaders and
     * widgets as uTime.
     */
    private var totalTimeSec = 0f
    private var lastTimeMs = SystemClock.uptimeMillis()

    /**
     * Needs onSurfaceCreated to have run, because the mesh fields are only assigned there; the
     * shader fields are null-checked but the meshes are not.
     */
    fun cleanUp() {
        motionEngine.stop()
        skyboxShader?.destroy()
        objectShader?.destroy()
        particleShader?.destroy()
        gridShader?.destroy()
        
        sphereMesh.destroy()
        unitQuadMesh.destroy()
        crystalMesh.destroy()
        quadMesh.destroy()
        skyboxMesh.destroy()
        
        // Takes the same context the widget was built with.
        batteryWidget.unregister(context)
        
        TextureManager.clearCache()
    }

    /**
     * Runs on the GL thread with a fresh context, so all GL objects are made here, and any made
     * earlier must be made again.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.01f, 0.01f, 0.02f, 1.0f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // LEQUAL lets a fragment at exactly the stored depth still pass.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)

        // Compile shaders
        skyboxShader = ShaderProgram.fromAssets(context, "shaders/skybox.vert", "shaders/skybox.frag")
        objectShader = ShaderProgram.fromAssets(context, "shaders/object_3d.vert", "shaders/object_3d.frag")
        particleShader = ShaderProgram.fromAssets(context, "shaders/particle.vert", "shaders/particle.frag")
        gridShader = ShaderProgram.fromAssets(context, "shaders/grid_neon.vert", "shaders/grid_neon.frag")

        // Initialize procedural primitives
        sphereMesh = MeshFactory.createSphere(1.0f, 24, 24)
        unitQuadMesh = MeshFactory.createQuad(1.0f, 1.0f)
        crystalMesh = MeshFactory.createOctahedron(0.85f)
        quadMesh = MeshFactory.createQuad(6.0f, 6.0f)
        skyboxMesh = MeshFactory.createSkyboxCube()

        // Initialize buffers
        sphereMesh.initialize()
        unitQuadMesh.initialize()
        crystalMesh.initialize()
        quadMesh.initialize()
        skyboxMesh.initialize()

        // Load clock widget texture
        val bitmap = clockWidget.createTextureBitmap()
        // The key "clock_widget" is reused in onDrawFrame, so each redraw of the clock goes into
        // the same texture slot.
        clockWidget.textureId = TextureManager.loadFromBitmap("clock_widget", bitmap)

        // Start Sensors
        motionEngine.start()
        
        // Spawn Genesis particle explosion
        spatialAnimationEngine.triggerGenesis()
    }

    /**
     * Also fills the viewport array, which pickApp hands to unproject, so picking matches the
     * surface size.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        viewport[0] = 0
        viewport[1] = 0
        viewport[2] = width
        viewport[3] = height
        GLES20.glViewport(0, 0, width, height)
        camera.setViewport(width, height)
    }

    val viewport = IntArray(4)

    /**
     * The step is clamped to 1–50 ms, so a 200 ms stall advances everything by only 0.05 s, and
     * two frames in the same millisecond still move by 0.001 s.
     */
    override fun onDrawFrame(gl: GL10?) {
        val currentTime = SystemClock.uptimeMillis()
        val dt = (currentTime - lastTimeMs) / 1000f
        lastTimeMs = currentTime
        val clampedDT = dt.coerceIn(0.001f, 0.05f)
        totalTimeSec += clampedDT

        // Lerp lock transition
        val targetLock = if (isLockScreenActive) 1f else 0f
        lockTransition += (targetLock - lockTransition) * 0.16f

        // Lerp drawer transition
        val targetDrawer = if (isAllAppsMode) 1f else 0f
        allAppsTransition += (targetDrawer - allAppsTransition) * 0.14f

        // Update parallax camera zoom
        if (isAllAppsMode) {
            // Drawer mode pulls the camera back; leaving it resets a zoom below -0.1 to 0 only
            // while unlocked, so the lock screen keeps whatever zoom it had.
            camera.targetZoom = -0.65f
        } else if (!isLockScreenActive && camera.targetZoom < -0.1f) {
            camera.targetZoom = 0f
        }

        // Update spatial engines
        motionEngine.update(clampedDT)
        camera.update(motionEngine, clampedDT)
        spatialAnimationEngine.update(clampedDT)
        particleSystem.update(clampedDT)
        batteryWidget.update(clampedDT, totalTimeSec)
        weatherWidget.update(clampedDT)
        // A new second redraws the clock panel with live battery and weather values.
        if (clockWidget.update(clampedDT, totalTimeSec)) {
            // The bitmap is drawn again with the latest battery percentage and temperature.
            val clockBitmap = clockWidget.createTextureBitmap(batteryWidget.batteryPct, weatherWidget.temperature)
            clockWidget.textureId = TextureManager.loadFromBitmap("clock_widget", clockBitmap)
        }

        // Clear screen
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // The skybox goes first without writing depth, so everything after it draws over it;
        // particles are drawn last.
        renderSkybox()
        renderGrid()
        renderWidgets()
        renderApps(clampedDT)
        
        particleShader?.let {
            // The viewport height is passed along with the view-projection matrix.
            particleSystem.render(it, camera.viewProjectionMatrix, viewportHeight.toFloat())
        }
    }

    private fun renderSkybox() {
        skyboxShader?.use() ?: return

        // Strip translation from view matrix to create infinite skybox
        val skyboxView = Matrix4f().set(camera.viewMatrix)
        // Zeroing these three entries removes the translation as the existing comment says, so the
        // box stays centred on the eye and only turns with it.
        skyboxView.data[12] = 0f
        skyboxView.data[13] = 0f
        skyboxView.data[14] = 0f

        val vpMatrix = Matrix4f().set(camera.projectionMatrix).multiply(skyboxView)
        skyboxShader?.setUniformMatrix4fv("uViewProj", vpMatrix)
        skyboxShader?.setUniform1f("uTime", totalTimeSec)
        skyboxShader?.setUniform1i("uWorldType", currentWorld.id)

        // With depth writes off, the skybox can't hide later geometry behind it.
        GLES20.glDepthMask(false)
        skyboxMesh.render(0, -1, -1)
        GLES20.glDepthMask(true)
    }

    private fun renderGrid() {
        // Only these four themes draw the floor; any other theme skips the grid.
        if (currentWorld != WorldTheme.SPATIAL_LUXURY && currentWorld != WorldTheme.CELESTIAL_COSMOS && 
            currentWorld != WorldTheme.CYBERPUNK_NEO_TOKYO && currentWorld != WorldTheme.QUANTUM_NEBULA) return
        
        gridShader?.use() ?: return

        // Draw the neon horizon grid floor
        val offset = depthLayerManager.getParallaxOffset(-5.0f, motionEngine)
        modelMatrix.identity().translate(offset.x, offset.y + -2.4f, offset.z + -3.5f)
            .rotate(-90f, 1f, 0f, 0f) // rotated 90 degrees to make it a horizontal floor
            .scale(8.0f, 8.0f, 1.0f)

        gridShader?.setUniformMatrix4fv("uModel", modelMatrix)
        gridShader?.setUniformMatrix4fv("uView", camera.viewMatrix)
        gridShader?.setUniformMatrix4fv("uProjection", camera.projectionMatrix)
        gridShader?.setUniform1f("uTime", totalTimeSec)
        gridShader?.setUniform3f("uColor", currentWorld.gridColor)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE) // additive blending for neon glow
        quadMesh.render(0, -1, 1)
        // Switches back to ordinary alpha blending; blending itself stays enabled for the next
        // passes.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    private fun renderWidgets() {
        objectShader?.use() ?: return
        objectShader?.setUniformMatrix4fv("uView", camera.viewMatrix)
        objectShader?.setUniformMatrix4fv("uProjection", camera.projectionMatrix)
        objectShader?.setUniform1f("uTime", totalTimeSec)

        // 1. Clock Crystal (floating neon digital panel)
        val clockOffset = depthLayerManager.getParallaxOffset(clockWidget.position.z, motionEngine)
        // Locked, the clock moves down and toward the camera; each frame closes 12% of the gap to
        // these targets.
        val targetClockY = if (isLockScreenActive) 0.35f else 2.3f
        val targetClockZ = if (isLockScreenActive) -2.85f else -3.35f
        clockWidget.position.y += (targetClockY - clockWidget.position.y) * 0.12f
        clockWidget.position.z += (targetClockZ - clockWidget.position.z) * 0.12f

        val clockScaleX = if (isLockScreenActive) 2.5f else 2.1f
        // The panel is always twice as wide as tall: 2.5 × 1.25 when locked, 2.1 × 1.05 otherwise.
        val clockScaleY = clockScaleX * 0.5f
        modelMatrix.identity().translate(
            clockWidget.position.x + clockOffset.x,
            clockWidget.position.y + clockOffset.y,
            clockWidget.position.z + clockOffset.z
        ).scale(clockScaleX, clockScaleY, 1.0f)

        objectShader?.setUniformMatrix4fv("uModel", modelMatrix)
        objectShader?.setUniform3f("uColor", Vector3(1.0f, 1.0f, 1.0f))
        objectShader?.setUniform3f("uRimColor", currentWorld.rimColor)
        objectShader?.setUniform1f("uRimPower", 2.2f)
        objectShader?.setUniform1f("uAlpha", 1.0f)
        objectShader?.setUniform1f("uGlowIntensity", if (isLockScreenActive) 0.45f else 0.15f)

        objectShader?.setUniform1i("uHasTexture", 1)
        // The clock texture is bound to unit 0, and uTexture points the sampler at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, clockWidget.textureId)
        objectShader?.setUniform1i("uTexture", 0)
        unitQuadMesh.render(0, -1, 1)

        // 2. Battery Reactor (floating Sphere with dynamic color)
        val reactColor = batteryWidget.getActiveColor()
        val batOffset = depthLayerManager.getParallaxOffset(batteryWidget.position.z, motionEngine)
        // The sphere grows with the pulse: when locked, a pulse of 1 gives 0.75 + 0.05 = 0.8.
        val batScale = if (isLockScreenActive) 0.75f + batteryWidget.pulse * 0.05f else 0.42f + batteryWidget.pulse * 0.04f
        val batX = if (isLockScreenActive) 0f else -1.85f
        // Placed from the clock's eased y, so the reactor follows the clock: 0.95 above it when
        // locked, 0.05 below otherwise.
        val batY = if (isLockScreenActive) clockWidget.position.y + 0.95f else clockWidget.position.y - 0.05f

        // Depth is the clock's z plus 0.1, while the parallax comes from the widget's own z.
        modelMatrix.identity().translate(batX + batOffset.x, batY + batOffset.y, clockWidget.position.z + batOffset.z + 0.1f)
            .rotate(batteryWidget.rotationY, 0f, 1f, 0f)
            .scale(batScale, batScale, batScale)

        objectShader?.setUniformMatrix4fv("uModel", modelMatrix)
        objectShader?.setUniform3f("uColor", reactColor * 0.6f)
        objectShader?.setUniform3f("uRimColor", reactColor)
        objectShader?.setUniform1f("uRimPower", 1.6f)
        objectShader?.setUniform1f("uAlpha", 0.92f)
        objectShader?.setUniform1f("uGlowIntensity", 0.85f + batteryWidget.pulse * 0.4f)

        objectShader?.setUniform1i("uHasTexture", 0)
        // The sphere meshes get different render arguments than the quads drawn elsewhere.
        sphereMesh.render(0, 1, 2)

        // 3. Weather Planet 
        val weatherOffset = depthLayerManager.getParallaxOffset(weatherWidget.position.z, motionEngine)
        // The planet spins about the tilted axis (0.2, 1, 0) and keeps a fixed size of 0.48.
        modelMatrix.identity().translate(
            weatherWidget.position.x + weatherOffset.x,
            weatherWidget.position.y + weatherOffset.y,
            weatherWidget.position.z + weatherOffset.z
        ).rotate(weatherWidget.rotationY, 0.2f, 1f, 0f)
            .scale(0.48f, 0.48f, 0.48f)

        objectShader?.setUniformMatrix4fv("uModel", modelMatrix)
        objectShader?.setUniform3f("uColor", Vector3(0.1f, 0.4f, 0.7f))
        objectShader?.setUniform3f("uRimColor", Vector3(0.3f, 0.8f, 1.0f))
        objectShader?.setUniform1f("uRimPower", 2.5f)
        objectShader?.setUniform1f("uAlpha", 0.9f)
        objectShader?.setUniform1f("uGlowIntensity", 0.35f)

        objectShader?.setUniform1i("uHasTexture", 0)
        sphereMesh.render(0, 1, 2)
    }

    private fun renderApps(dt: Float) {
        // Uniforms are set again because this pass may run without renderWidgets having set them
        // first.
        objectShader?.use() ?: return
        objectShader?.setUniformMatrix4fv("uView", camera.viewMatrix)
        objectShader?.setUniformMatrix4fv("uProjection", camera.projectionMatrix)
        objectShader?.setUniform1f("uTime", totalTimeSec)

        // Enable blending for applications
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Smooth scroll lerp
        homeScrollX += (targetHomeScrollX - homeScrollX) * 0.16f

        // Render orbital applications
        val currentApps = mutableListOf<App3DObject>()
        // Copies the list while holding the lock that pickApp also takes, so the loop below runs
        // outside the lock.
        synchronized(appManager.allApps) {
            currentApps.addAll(appManager.allApps)
        }

        for (app in currentApps) {
            // Updated before its offset and matrix are built, so this frame draws the new
            // position, scale and alpha.
            app.update(dt, totalTimeSec)

            val offset = renderOffset(app)
            val targetX = app.physics.position.x + offset.x
            val targetY = app.physics.position.y + offset.y
            val targetZ = app.physics.position.z + offset.z

            // For apps with a bitmap, load textures on first frame
            if (app.textureId == 0 && app.iconBitmap != null) {
                app.textureId = TextureManager.loadFromBitmap(app.packageName, app.iconBitmap!!)
            }

            modelMatrix.identity().translate(targetX, targetY, targetZ)
                .rotate(app.rotationY, 0f, 1f, 0f)
                .scale(app.currentScale, app.currentScale, app.currentScale)
            
            // The matrix is built before this check, but a faded app is skipped before any uniform
            // is set.
            val finalAlpha = app.alpha * lockFade()
            
            if (finalAlpha <= 0.02f) continue

            objectShader?.setUniformMatrix4fv("uModel", modelMatrix)
            objectShader?.setUniform3f("uColor", currentWorld.baseColor)
            // Launching or selected apps get a white rim, and selection also widens the rim with a
            // lower power of 1.5.
            objectShader?.setUniform3f("uRimColor", if (app.isLaunching || app.isSelected) Vector3(1.0f, 1.0f, 1.0f) else currentWorld.rimColor)
            objectShader?.setUniform1f("uRimPower", if (app.isSelected) 1.5f else 3.0f)
            // A launching app draws at 0.6 whatever its fade, but only if it passed the fade check
            // above.
            objectShader?.setUniform1f("uAlpha", if (app.isLaunching) 0.6f else finalAlpha)
            objectShader?.setUniform1f("uGlowIntensity", app.glowIntensity)

            // Apps without a texture are drawn with uHasTexture 0 and no texture bound.
            if (app.textureId != 0) {
                objectShader?.setUniform1i("uHasTexture", 1)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, app.textureId)
                objectShader?.setUniform1i("uTexture", 0)
            } else {
                objectShader?.setUniform1i("uHasTexture", 0)
            }

            unitQuadMesh.render(0, 1, 2)
        }
    }

    /**
     * Where renderApps draws an app relative to its physics position: its depth parallax, and the
     * home scroll unless it is docked. pickApp tests the same place.
     */
    private fun renderOffset(app: App3DObject): Vector3 {
        // Example: with homeScrollX 2, a non-dock app at x 1 is drawn at x -1 plus its parallax;
        // dock apps keep their place.
        val parOffset = depthLayerManager.getParallaxOffset(app.physics.position.z, motionEngine)
        val scrollX = if (app.isDockApp) 0f else homeScrollX
        return Vector3(parOffset.x - scrollX, parOffset.y, parOffset.z)
    }

    /** Apps fade out as the lock screen comes in. */
    private fun lockFade() = if (isLockScreenActive) 1.0f - lockTransition else 1.0f

    /**
     * Casts a ray from the screen point through the near and far planes and returns the nearest app
     * it hits where renderApps draws it, or null. Apps renderApps skips as faded can't be hit.
     */
    fun pickApp(screenX: Float, screenY: Float): App3DObject? {
        // Window depths 0 and 1 give the points on the near and far planes; if either can't be
        // unprojected nothing is picked.
        val near = Matrix4f.unproject(screenX, screenY, 0f, camera.viewMatrix, camera.projectionMatrix, viewport) ?: return null
        val far = Matrix4f.unproject(screenX, screenY, 1f, camera.viewMatrix, camera.projectionMatrix, viewport) ?: return null
        // The direction is the whole near-to-far span, unnormalised; t values are only compared
        // with each other on this one ray.
        val ray = Ray(near, far - near)
        val fade = lockFade()
        // A snapshot taken under the same lock as in renderApps; apps are not updated here, so
        // their state is the last drawn frame's.
        val currentApps = synchronized(appManager.allApps) { appManager.allApps.toList() }

        var nearest: App3DObject? = null
        var nearestT = Float.MAX_VALUE
        for (app in currentApps) {
            // Same 0.02 cutoff as renderApps, so apps that are not drawn can't be picked.
            if (app.alpha * fade <= 0.02f) continue
            val t = app.intersect(ray, renderOffset(app))
            // Only a positive t counts, and the smallest wins, so the app closest along the ray
            // from the near plane is chosen.
            if (t > 0f && t < nearestT) {
                nearestT = t
                nearest = app
            }
        }
        return nearest
    }

    /**
     * The registered callback is read when the engine runs the lambda, not when the launch starts,
     * so a callback set in between is the one used.
     */
    fun launchAppWithWarp(app: App3DObject) {
        spatialAnimationEngine.triggerWarpLaunch(app) { launched ->
            // Forward the launched app to the registered callback
            onAppLaunchedCallback?.invoke(launched)
        }
    }
}
