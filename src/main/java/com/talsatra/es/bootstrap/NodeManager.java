package com.talsatra.es.bootstrap;

import com.google.common.base.Supplier;

import org.elasticsearch.node.internal.InternalNode;

/**
 * Node manager.
 */
public interface NodeManager extends Supplier<InternalNode>{

  /**
  * {@inheritDoc}.
  */
  @Override
  public InternalNode get();

  /**
   * Set node.
   *
   * @param node Node to set
   */
  public void set(InternalNode node);
}
