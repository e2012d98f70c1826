/*
 * Stand-in for Matisse's ImageEngine (the picker library is not served).
 */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
