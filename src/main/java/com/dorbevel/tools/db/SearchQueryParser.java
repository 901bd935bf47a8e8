/*
 * Turns a free-text query into an SQL condition that ANDs one LIKE '%term%' on searchField per
 * word or quoted phrase; a leading - negates a term, and main prints sample queries.
 */
package com.dorbevel.tools.db;

public class SearchQueryParser {

  public static void main(String[] args) {

    test("test");
    test("te'st\\");
    test("mein text");
    test("\"mein text\"");
    test("-\"mein text\" +\"anderer -text\"");
  }

  protected static void test(String query) {
    System.err.println(query);
    System.err.println("-> " + parse(query, "field"));
    System.err.println();
  }

  /**
   * A space outside quotes or a closing quote ends the token. + or - set the state only when no
   * state is set, no phrase is open and the token is empty; otherwise they fall through into the
   * token. E.g. -"mein text" +x gives (NOT(field LIKE '%mein text%') AND field LIKE '%x%').
   */
  public static String parse(String query, String searchField) {

    final int STATE_NONE = 0;
    final int STATE_MUST = 1;
    final int STATE_MUST_NOT = -1;

    StringBuilder sb = new StringBuilder();
    int state = STATE_NONE;
    boolean inPhrase = false;
    StringBuilder token = new StringBuilder();

    for (char c : query.toCharArray()) {
      switch (c) {
      case '"': {
        if (inPhrase) {
          inPhrase = false;
          // terminate "exact match"
          append(sb, searchField, state, token);
          token.setLength(0);
          state = STATE_NONE;
        } else {
          // start "exact match"
          inPhrase = true;
        }
        break;
      }

      case ' ': {
        if (!inPhrase) {
          append(sb, searchField, state, token);
          token.setLength(0);
          state = STATE_NONE;
          break;
        }
      }
      case '+': {
        if (state == STATE_NONE && !inPhrase && token.length() == 0) {
          state = STATE_MUST;
          break;
        }
      }
      case '-': {
        if (state == STATE_NONE && !inPhrase && token.length() == 0) {
          state = STATE_MUST_NOT;
          break;
        }
        token.append(c);
        break;
      }
      case '\'':
      // Falls into the default case, so a quote or backslash is added twice: te'st\ yields
      // te''st\\.
      case '\\': {
        token.append(c == '\'' ? '\'' : '\\');
      }
      default: {
        token.append(c);
      }
      }
    }
    append(sb, searchField, state, token);
    if (sb.length() > 0) {
      sb.append(')');
    }
    return sb.toString();
  }

  protected static void append(StringBuilder sb, String searchField, int state, StringBuilder token) {
    // Blank tokens, such as from repeated spaces, add nothing; the first term opens the
    // parenthesis that parse closes.
    if (token.toString().trim().length() == 0) {
      return;
    }
    if (sb.length() == 0) {
      sb.append('(');
    } else {
      sb.append(" AND ");
    }
    if (state < 0) {
      sb.append("NOT(");
    }
    sb.append(searchField);
    sb.append(" LIKE '%");
    sb.append(token);
    sb.append("%'");
    if (state < 0) {
      sb.append(')');
    }
  }
}
