/*
 * Narrows a list of libraries to those whose class name this app's own class loader can find,
 * keeping input order.
 */
package app.library.filter

import android.content.Context
import android.content.pm.PackageManager
import com.mikepenz.aboutlibraries.entity.Library

object LibraryFilter {
    fun filterLoadableLibraries(mCtx: Context, libraries: List<Library>): List<Library> {
        val loadableLibraries = mutableListOf<Library>()
        for (lib in libraries) {
            // Libraries with an empty class name are always left out.
            if (lib.className.isNotEmpty()) {
                try {
                    // A context for the app's own package, with code included, supplies the class
                    // loader for the lookup.
                    val ctx = mCtx.createPackageContext(mCtx.packageName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY);
                    // Passing false skips static initialization, so only whether the class exists
                    // matters.
                    Class.forName(lib.className, false, ctx.classLoader)
                    loadableLibraries.add(lib);

                } catch (e: ClassNotFoundException) {
                    // Fuck it don't care.

                } catch (e: PackageManager.NameNotFoundException) {
                    // Fuck it don't care.
                }
            }
        }
        // Empty input gives an empty list.
        return loadableLibraries
    }
}
