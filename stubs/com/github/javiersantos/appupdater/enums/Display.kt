// Stand-in for AppUpdater's Display (see AppUpdater.kt): where the result is shown.
package com.github.javiersantos.appupdater.enums

enum class Display { SNACKBAR }
