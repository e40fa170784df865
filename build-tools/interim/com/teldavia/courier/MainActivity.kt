// Interim stand-in, compiled only while the real MainActivity.kt is on compile-excludes.txt (the pom
// copies a file from build-tools/interim only where src/main/java gave none), so the services and
// notifications that open MainActivity compile before the app's screens do. Delete it with the list.
package com.teldavia.courier

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
