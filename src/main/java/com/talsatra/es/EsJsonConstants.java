/*
 * Holds the string keys and values that appear in Elasticsearch JSON mapping and query documents,
 * as shared constants so each is spelled one way. The class holds only constants.
 */
package com.talsatra.es;

public final class EsJsonConstants {
  /**
   * The private constructor keeps the class from being instantiated.
   */
  private EsJsonConstants() {}

  public static final String TYPE = "type";
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String PROPERTIES = "properties";
  public static final String DYNAMIC = "dynamic";
  public static final String STRICT = "strict";
  public static final String NESTED = "nested";
  public static final String STORE = "store";
  /**
   * Names with a leading underscore are Elasticsearch metadata fields, such as _timestamp, _ttl,
   * _all and _uid, rather than user document fields.
   */
  public static final String TIMESTAMP = "_timestamp";
  public static final String ENABLED = "enabled";
  public static final String INDEX = "index";
  public static final String ANALYZED = "analyzed";
  public static final String NOT_ANALYZED = "not_analyzed";
  public static final String FORMAT = "format";
  public static final String TTL = "_ttl";
  public static final String TTL_DEFAULT = "default";
  public static final String ALL_FIELD = "_all";
  public static final String UID = "_uid";
  public static final String IDS = "ids";
  public static final String VALUES = "values";
  /**
   * These are the values a sort's missing option takes to put documents without the field first or
   * last.
   */
  public static final String SORT_NULLS_FIRST = "_first";
  public static final String SORT_NULLS_LAST = "_last";
  public static final String PRIMARY_FIRST = "_primary_first";

}
