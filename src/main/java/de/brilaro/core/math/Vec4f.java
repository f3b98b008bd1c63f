/*
 * RGBA color with public float channels. The int constructor turns 0-255 values into fractions by
 * dividing by 256, and each named factory builds a new instance on every call, so callers may
 * change the result freely.
 */
package de.brilaro.core.math;

public final class Vec4f {
    public static Vec4f BLACK() {
        // Uses the empty constructor, so all four channels, alpha included, are 0.
        return new Vec4f();
    }
    public static Vec4f GRAY() {
        return new Vec4f(128, 128, 128);
    }
    public static Vec4f YELLOW() {
        return new Vec4f(255, 255, 0);
    }
    public static Vec4f RED() {
        return new Vec4f(255, 0, 0);
    }
    public static Vec4f GREEN() {
        return new Vec4f(0, 255, 0);
    }
    public static Vec4f BLUE() {
        return new Vec4f(0, 0, 255);
    }
    public static Vec4f CYAN() {
        return new Vec4f(0, 255, 255);
    }
    public static Vec4f MAGENTA() {
        return new Vec4f(255, 0, 255);
    }
    public static Vec4f WHITE() {
        return new Vec4f(255, 255, 255);
    }
    public Vec4f(int r, int g, int b) {
        // Dividing by 256 rather than 255 means 255 maps to 0.99609375, not 1.0.
        this.r = r / 256f;
        this.g = g / 256f;
        this.b = b / 256f;
        this.a = 1;
    }
    public Vec4f(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
    public void rgba(float r,float g, float b, float a){
        this.r=r;
        this.g=g;
        this.b=b;
        this.a=a;
    }
    public Vec4f(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
        a = 1;
    }
    public Vec4f() {
    }

    public float r, g, b, a;
}
