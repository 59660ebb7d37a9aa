/*
 * Single-method callback that TitleAnimation invokes when its timed fade has finished.
 */
package eu.rentenor;

public interface AnimationListener {

	void onAnimationEnd();

} // AnimationListener
