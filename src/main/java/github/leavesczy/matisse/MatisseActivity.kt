package github.leavesczy.matisse

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import github.leavesczy.matisse.internal.logic.MatisseViewModel
import github.leavesczy.matisse.internal.ui.MatissePage

class MatisseActivity : ComponentActivity() {

    private val viewModel by viewModels<MatisseViewModel>()

    // A request that is already granted answers at once. The images are listed either way, as the
    // top bar's switch starts on them; without the permissions the media store shows none.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.loadMediaResources(mediaType = 0)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageEngine = CoilImageEngine(context = applicationContext)
        setContent {
            MatissePage(viewModel = viewModel, imageEngine = imageEngine)
        }
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        )
    }

}
