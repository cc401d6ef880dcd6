// Stand-in for AppUpdater's UpdateFrom (see AppUpdater.kt): the store that is asked.
package com.github.javiersantos.appupdater.enums

enum class UpdateFrom { GOOGLE_PLAY }
