package kernel.strategy;

import nordetia.iface.IDefaultConfigurable;

/**
 * Interface IStrategy
 *   Basic interface for all implementations of an agent strategy.
 * 
 */
public interface IStrategy extends IDefaultConfigurable {
}
