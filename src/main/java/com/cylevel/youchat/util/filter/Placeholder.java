/*
 * Declares an empty package-private class with no members.
 */
package com.cylevel.youchat.util.filter;

class Placeholder {}
