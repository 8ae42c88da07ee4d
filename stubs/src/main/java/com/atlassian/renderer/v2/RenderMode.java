package com.atlassian.renderer.v2;

/** Stand-in for the renderer's RenderMode: which markup gets rendered; ALL is the one mode used here. */
public final class RenderMode {

    public static final RenderMode ALL = new RenderMode();

    private RenderMode() {
    }
}
