/*
 * Stand-in for Matisse's Glide image engine (see Matisse.java); the system picker draws its own
 * thumbnails.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
