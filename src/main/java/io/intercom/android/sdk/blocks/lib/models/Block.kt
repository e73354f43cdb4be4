/*
 * Plain holders for one GIF search result's size, URL and attribution, and for a ticket type's id
 * and name.
 */
package io.intercom.android.sdk.blocks.lib.models

class Block(val width: Int, val height: Int, val url: String, val attribution: String)

class TicketType(val id: Int, val name: String)
