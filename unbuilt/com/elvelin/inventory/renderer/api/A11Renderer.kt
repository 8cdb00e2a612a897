/*
 * Public entry point for the renderer: forwards logger registration to RendererLogger and creates
 * a new embedded or fullscreen renderer on each call.
 */
package com.elvelin.inventory.renderer.api

import com.elvelin.inventory.renderer.internal.EmbeddedRendererImpl
import com.elvelin.inventory.renderer.internal.FullscreenRendererImpl
import com.elvelin.inventory.renderer.utils.logger.RendererLogger

public object A11Renderer {

    @JvmStatic
    public fun addLogger(logger: Logger) {
        RendererLogger.addLogger(logger)
    }

    @JvmStatic
    public fun removeLogger(logger: Logger) {
        RendererLogger.removeLogger(logger)
    }

    @JvmStatic
    public fun createEmbeddedRenderer(): EmbeddedRenderer = EmbeddedRendererImpl()

    @JvmStatic
    public fun createFullscreenRenderer(): FullscreenRenderer = FullscreenRendererImpl()

    /**
     * Hard-coded; OMSettings uses the same string as its default SDK version.
     */
    @JvmStatic
    public fun getVersion(): String = "0.9.5"
}
