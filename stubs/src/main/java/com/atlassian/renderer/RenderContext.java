package com.atlassian.renderer;

import com.atlassian.renderer.v2.RenderMode;

/** Stand-in for the renderer's RenderContext: the settings of one rendering. */
public class RenderContext {

    /** The stand-in renderer always renders all markup (RenderMode.ALL), the one mode asked for, so the mode is not kept. */
    public void pushRenderMode(RenderMode mode) {
    }
}
