/*
 * Content types with their MIME strings; only JSON is defined.
 */
package com.lanrilor.hubservices

enum class ContentType(val value: String) {
    JSON ("application/json")
}
