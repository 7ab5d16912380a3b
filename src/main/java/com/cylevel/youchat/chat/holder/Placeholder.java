/*
 * Declares an empty class with no members or behavior.
 */
package com.cylevel.youchat.chat.holder;

public class Placeholder {
}
