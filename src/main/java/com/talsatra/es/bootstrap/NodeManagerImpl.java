/*
 * Holds the node that NodeInit stores after a successful start and reads back during topology hot
 * reloading.
 */
package com.talsatra.es.bootstrap;

import org.elasticsearch.node.internal.InternalNode;

/**
 * Node manager.
 */
public class NodeManagerImpl implements NodeManager {

  /**
   * Null until set is first called.
   */
  private InternalNode node;

  /**
   * {@inheritDoc}.
   */
  @Override
  public InternalNode get() {
    return node;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void set(InternalNode node) {
    this.node = node;
  }
}
