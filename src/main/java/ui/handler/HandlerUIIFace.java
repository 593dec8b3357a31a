/*
 * Declares one no-argument, no-result entry method for implementers to provide.
 */
package ui.handler;

public interface HandlerUIIFace {
	void startPoint();
}
