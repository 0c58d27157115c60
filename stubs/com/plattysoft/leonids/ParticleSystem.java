// Stand-in for the Leonids particle library: plain stand-in, the particle effect is not drawn.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.animation.Interpolator;

/**
 * Settings are ignored and emit draws nothing here, unlike Leonids, which animates particles.
 */
public class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setFadeOut(long millisecond, Interpolator interpolator) {
        return this;
    }

    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
    }

    public void updateEmitPoint(int emitterX, int emitterY) {
    }

    public void stopEmitting() {
    }
}
