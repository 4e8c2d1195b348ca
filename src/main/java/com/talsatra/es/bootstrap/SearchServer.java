package com.talsatra.es.bootstrap;

import java.io.File;
import java.io.IOException;

/**
 * Starts the search server. The node's own threads keep the process running.
 */
public final class SearchServer {

  private SearchServer() {}

  /**
   * @param args the Talsatra home directory, or nothing to read the paths from paths.properties on
   *     the classpath
   */
  public static void main(String[] args) throws IOException {
    NodeManager nodeManager = new NodeManagerImpl();
    NodeInit nodeInit = args.length > 0
        ? new NodeInit(nodeManager, new File(args[0]))
        : new NodeInit(nodeManager);
    nodeInit.init();
  }
}
