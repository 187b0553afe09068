/*
 * An empty class with no members, arguments or behaviour.
 */
package com.lanrilor.feature

class FeaturePlaceholder
