/*
 * Fixed set of app categories; App3DObject defaults to OTHER.
 */
package com.ralledor.reality.objects

enum class AppCategory { SOCIAL, MEDIA, PRODUCTIVITY, TOOLS, GAMES, OTHER }
