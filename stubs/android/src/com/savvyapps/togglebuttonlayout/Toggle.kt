// Stand-in for savvyapps ToggleButtonLayout's Toggle: the toggle that was tapped, by view id.
package com.savvyapps.togglebuttonlayout

class Toggle(val id: Int)
