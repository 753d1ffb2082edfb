package cn.taldabex.library;

/**
 * 同 OnWheelChangedListener
 */
public interface WheelChangedListener extends OnWheelChangedListener {
}
