/*
 * Adapts downloadReaderImage into a (ReaderImageReference) -> Unit callback. The constructor
 * captures the screen state, library projector, shelf records and refs, pending persist job
 * reference, coroutine scope, custom fonts and library database, and each call forwards them all,
 * with the given image last.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderImageReference
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DownloadReaderImageRef(
    private val stateDelegate: MutableState<SharedReaderScreenState>, private val libraryProjector: SharedLibraryStateProjector, private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>, private val shelfRefsDelegate: MutableState<List<BookShelfRef>>, private val pendingLibraryPersistJob: AtomicReference<Job?>, private val scope: CoroutineScope, private val customFontsDelegate: MutableState<List<CustomFontItem>>, private val libraryDatabase: DesktopLibraryDatabase,
) : (ReaderImageReference) -> Unit {
  /**
   * The holders are passed as MutableState and AtomicReference, not as their values, so
   * downloadReaderImage reads what is current at call time rather than what was current when this
   * callback was built.
   */
  override operator fun invoke(image: ReaderImageReference) = downloadReaderImage(stateDelegate,
      libraryProjector,
      shelfRecordsDelegate, shelfRefsDelegate, pendingLibraryPersistJob, scope, customFontsDelegate,
      libraryDatabase, image)}
