/*
 * Runs the app's settings screen. The activity reads the saved theme choice before super.onCreate
 * and then shows PrefsFragment, whose listeners call back into the activity for the output folder
 * picker and the Android 13 notification switch. On KitKat and below the folder is chosen with a
 * library folder chooser; on newer versions it comes from the system document tree picker, whose
 * result arrives in onActivityResult and is saved through Commons. The notification setting goes
 * through permission requests, rationale dialogs and onRequestPermissionsResult. After a saved
 * change, the page either swaps in a fresh PrefsFragment or updates the cached switch in place, so
 * summaries, visibility and switch states show the new values.
 */
package apps.syrupy.photocompress

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.documentfile.provider.DocumentFile
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

/**
 * Records the theme it was created with, so the fragment's theme listener can decide whether a new
 * choice needs a recreate.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Holds the delegate night mode for choices 1 and 2. The theme listener compares choice 0
     * against this value.
     */
    var currentDelegateTheme = 0 // this is 0 for system
    /**
     * The night mode actually in effect at creation, with the system setting resolved to yes or
     * no. For example, a system in dark mode with choice 0 gives MODE_NIGHT_YES here.
     */
    var currentActualTheme = AppCompatDelegate.MODE_NIGHT_NO

    /**
     * Set by PrefsFragment on Android 13 and up so refreshPage can update the switch in place. It
     * is reset to null when that update throws, which makes refreshPage rebuild the fragment
     * instead.
     */
    var android13PostForegroundServiceNotificationPreference: androidx.preference.SwitchPreference? =
        null

    public override fun onCreate(savedInstanceState: Bundle?) {

        // The theme fields are filled before super.onCreate, so they are ready by the time the
        // fragment's listener reads them. A missing key falls back to "0", the system choice.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prefTheme = prefs.getString("theme", "0")
        if( prefTheme == "1" ) {
            currentDelegateTheme = AppCompatDelegate.MODE_NIGHT_NO
            currentActualTheme = AppCompatDelegate.MODE_NIGHT_NO
        } else if( prefTheme == "2" ) {
            currentDelegateTheme = AppCompatDelegate.MODE_NIGHT_YES
            currentActualTheme = AppCompatDelegate.MODE_NIGHT_YES
        } else {
            currentDelegateTheme = 0

            // determine if system is in dark theme
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                currentActualTheme = AppCompatDelegate.MODE_NIGHT_YES
            } else {
                currentActualTheme = AppCompatDelegate.MODE_NIGHT_NO
            }
        }

        super.onCreate(savedInstanceState)

        // Dynamic colors and the status bar color are applied after super.onCreate and before the
        // layout is inflated.
        CommonsJava.applyDynamicColorsToActivityIfEnabled(this)
        StatusBarColoring.setStatusBarColor(this, window)

        setContentView(R.layout.settings_activity)
        // Replace, rather than add, keeps a single PrefsFragment in the container. The same
        // replace is used elsewhere to rebuild the page after a change.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, PrefsFragment())
            .commit()
        // Presses of the home button then reach onOptionsItemSelected, which PrefsFragment also
        // forwards to.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With no parent activity declared, getParentActivityIntent returns null and the
                // activity simply finishes.
                val upIntent = NavUtils.getParentActivityIntent(this)
                if (upIntent == null) {
                    finish()
                } else {
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities()
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent)
                    }
                }
                // Returning true marks the home press as handled, so the superclass does not act
                // on it as well.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun checkWriteExternalStoragePermission(): Boolean {
        return true
    }

    fun requestWriteExternalStoragePermission() {
    }

    /**
     * Entry point from the output folder preference and from the storage-permission callback.
     */
    fun onDirectorySettingClick() {
        if (!checkWriteExternalStoragePermission()) {
            requestWriteExternalStoragePermission()
            return
        }
        // On KitKat and below, a file-path folder chooser is used, and its callback checks the
        // chosen folder in onFolderSelected.
        if (Commons.isAndroidKitkatOrBelow()) {
            val dialog = MaterialDialog(this)
            dialog.folderChooser(
                emptyTextRes = R.string.folder_selector_empty,
                allowFolderCreation = true,
                folderCreationLabel = R.string.folder_selector_new_folder
            ) { _, folder ->
                onFolderSelected(folder)
            }
            dialog.show()
        } else {
            // Newer versions use the system tree picker. The chosen tree URI comes back through
            // onActivityResult under REQUEST_CODE_DOCUMENT_TREE.
            val treeIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // Asks the picker for a persistable, writable grant on the chosen tree.
            treeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            treeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The tip appears only before the first successful tree pick. onActivityResult turns it
            // off afterwards.
            if (Commons.getOutputDirInitialized(this) == false && !Commons.getDocumentTreeTripleDotTipShown(
                    this
                )
            ) {
                tripleDotTipToast()
            }
            this.startActivityForResult(treeIntent, REQUEST_CODE_DOCUMENT_TREE)
        }
    }

    @Deprecated(message = "Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)
        // A cancelled picker returns a non-OK result and leaves the saved folder unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_DOCUMENT_TREE -> {
                // A missing result intent is ignored without a message, while a missing data URI
                // shows the inaccessible-folder toast.
                resultIntent ?: return
                val treeUri = resultIntent.data
                if (treeUri == null) {
                    inaccessibleFolderToast()
                    return
                }
                val df = DocumentFile.fromTreeUri(this, treeUri)
                // The tree must exist, be a directory and be writable before it is saved.
                // Otherwise the unwritable-folder toast is shown and no setting changes.
                if (df != null && df.exists() && df.isDirectory && df.canWrite()) {
                    val uriStr = treeUri.toString()
                    // The URI is stored as a string and added to the recorded tree URIs. The
                    // initialized and tip-shown flags are then set, so later picks no longer show
                    // the tip toast.
                    Commons.setOutputDir(this, uriStr)

                    CommonsJava.addToTreeUris(applicationContext, treeUri)

                    Commons.setOutputDirInitialized(this, true)
                    Commons.setDocumentTreeTripleDotTipShown(this, true)

                    // Rebuilding the fragment reruns onCreatePreferences, so the folder summary
                    // and visibility are computed from the new values.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.settings, PrefsFragment())
                        .commit()
                } else {
                    unwritableFolderToast()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant turns the setting on. A denial, or an empty result array as when the
        // request is interrupted, changes nothing.
        if (requestCode == REQUEST_CODE_ANDROID_13_POST_NOTIFICATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CommonsJava.setSettingAndroid13ShowForegroundServiceNotification(applicationContext, true)
                refreshPage()
            }

            return
        }
    }

    /**
     * Receives a File from the KitKat folder chooser and stores its absolute path rather than a
     * URI, so on those versions the folder summary shows the full path.
     */
    fun onFolderSelected(file: File) {
        if (file.exists() && file.canWrite() && file.isDirectory) {
            Commons.setOutputDirInitialized(this, true)
            Commons.setOutputDir(this, file.absolutePath)

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, PrefsFragment())
                .commit()
        } else {
            unwritableFolderToast()
            return
        }
    }

    fun unwritableFolderToast() {
        Toast.makeText(
            this,
            getString(R.string.pref_folder_cant_write), Toast.LENGTH_LONG
        ).show()
        return
    }

    fun inaccessibleFolderToast() {
        Toast.makeText(
            this,
            getString(R.string.pref_folder_cant_access), Toast.LENGTH_LONG
        ).show()
        return
    }

    /**
     * Shown just before the picker starts, using the application context so the long toast is not
     * tied to this activity while the picker is in front.
     */
    fun tripleDotTipToast() {
        Toast.makeText(
            applicationContext,
            getString(R.string.pref_documenttree_tip), Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Re-enters the folder flow once storage permission has been granted.
     */
    fun onWriteExternalStoragePermissionGranted() {
        onDirectorySettingClick()
    }

    /**
     * Updates the cached switch from the saved values. If no switch is cached, or updating it
     * throws, the whole fragment is replaced instead.
     */
    private fun refreshPage() {
        // A local copy keeps the non-null smart cast valid while the field itself may be cleared
        // in the catch.
        val android13PostForegroundServiceNotificationPreference =
            android13PostForegroundServiceNotificationPreference
        if (android13PostForegroundServiceNotificationPreference != null) {
            try {
                android13PostForegroundServiceNotificationPreference.isChecked =
                    CommonsJava.getSettingAndroid13ShowForegroundServiceNotification(this)
                android13PostForegroundServiceNotificationPreference.isEnabled =
                    !CommonsJava.getSettingRefreshPendingAndroid13ShowForegroundServiceNotification(this)
            } catch (ex: Exception) {
                this.android13PostForegroundServiceNotificationPreference = null
            }
        }

        // Checks the field, not the local, so a failure in the try block above also leads to the
        // rebuild.
        if (this.android13PostForegroundServiceNotificationPreference == null) {

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, PrefsFragment())
                .commit()
        }
    }

    private fun requestAndroid13NotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Give up here, just do nothing
            return
        }

        // Records that the user has been asked before the request goes out. The setting-change
        // flow later uses this to tell a first request from a repeat one.
        CommonsAndroid13NotificationPermission.setHasAskedForPermissionBefore(this, true)

        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        ActivityCompat.requestPermissions(
            this,
            permissions,
            REQUEST_CODE_ANDROID_13_POST_NOTIFICATION_PERMISSION
        )
    }

    /**
     * Toggles the Android 13 foreground notification setting. The switch's own listener returns
     * false, so the switch changes only through the refreshes this method triggers.
     */
    public fun onAndroid13ForegroundNotificationSettingChange() {

        if (CommonsJava.getSettingAndroid13ShowForegroundServiceNotification(this)) {
            // When turning the setting off, it is cleared first. If the permission is held, it is
            // revoked for when the process is killed, and a pending flag is set that makes
            // refreshPage disable the switch.
            CommonsJava.setSettingAndroid13ShowForegroundServiceNotification(this, false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (CommonsAndroid13NotificationPermission.hasPermission(this)) {
                    this.revokeSelfPermissionOnKill(
                        Manifest.permission.POST_NOTIFICATIONS
                    )

                    CommonsJava.setSettingRefreshPendingAndroid13ShowForegroundServiceNotification(this, true)

                    Toast.makeText(
                        this,
                        R.string.pref_android_13_show_foreground_service_notification_turn_off,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                refreshPage()
            }
        } else {

            // When turning the setting on while the permission is already held, only the saved
            // setting and a refresh are needed.
            if (CommonsAndroid13NotificationPermission.hasPermission(this)) {
                CommonsJava.setSettingAndroid13ShowForegroundServiceNotification(this, true)
                refreshPage()
            } else {

                // When a rationale should be shown, the dialog explains first and its Continue
                // button issues the permission request.
                if (CommonsAndroid13NotificationPermission.shouldShowRationale(this)) {
                    val alertbuilder =
                        CommonsAndroid13NotificationPermission.getRationaleAlertDialogBuilderWithoutButtons(
                            this
                        )

                    alertbuilder.setPositiveButton(
                        R.string.android_13_notification_permission_rationale_continue,
                        { _: DialogInterface, _: Int ->
                            requestAndroid13NotificationPermission()
                        })
                    alertbuilder.setNegativeButton(
                        R.string.android_13_notification_permission_rationale_cancel,
                        { _: DialogInterface, _: Int ->
                            // nothing to do here
                        })

                    alertbuilder.create().show()
                } else {

                    // Without a rationale and never asked before, the request goes out directly.
                    // After an earlier request, the dialog sends the user to the app details
                    // settings page instead of asking again.
                    if (!CommonsAndroid13NotificationPermission.hasAskedForPermissionBefore(this)) {

                        requestAndroid13NotificationPermission()
                    } else {

                        val alertbuilder =
                            CommonsAndroid13NotificationPermission.getPostRationaleAlertDialogBuilderWithoutButtons(
                                this
                            )

                        alertbuilder.setPositiveButton(
                            R.string.android_13_notification_permission_postrationale_opensettings,
                            { _: DialogInterface, _: Int ->
                                val intent = Intent()
                                // This action string is the value of
                                // Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the package
                                // URI selects this app's page.
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
                                val uri = Uri.fromParts("package", this.packageName, null)
                                intent.setData(uri)
                                this.startActivity(intent)
                            })
                        alertbuilder.setNegativeButton(
                            R.string.android_13_notification_permission_postrationale_cancel,
                            { _: DialogInterface, _: Int ->
                                // nothing to do here
                            })

                        alertbuilder.create().show()
                    }
                }
            }
        }
    }

    /**
     * Builds the screen from pref_general and attaches a listener to each preference. It casts its
     * host to SettingsActivity, so it relies on being shown inside that activity.
     */
    class PrefsFragment : PreferenceFragmentCompat() {

        public override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_general, rootKey)

            setHasOptionsMenu(true)

            // The non-null assertions make a theme preference missing from the XML fail while the
            // screen is being created.
            findPreference<Preference>("theme")!!.setSummaryProvider(
                ListPreference.SimpleSummaryProvider.getInstance()
            )
            // The new value is committed synchronously before Theme.loadTheme runs, rather than
            // being left for the preference to store after the listener returns.
            findPreference<Preference>("theme")!!.setOnPreferenceChangeListener { preference, newValue ->
                var success = false

                val activity = activity
                if (activity != null) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    val editor = prefs.edit()
                    editor.putString(preference.key, newValue.toString())
                    editor.commit()
                    Theme.loadTheme(activity)

                    // Choices 1 and 2 are compared against the theme in effect; this works because
                    // MODE_NIGHT_NO is 1 and MODE_NIGHT_YES is 2. Choice 0 is compared against the
                    // delegate value. Example: choice 0 under a dark system gives an actual theme
                    // of 2, so picking 2 does not recreate but picking 1 does.
                    val newValueInt = Integer.valueOf(newValue.toString())
                    var recreateActivity = false
                    val activity = activity as SettingsActivity?
                    if (newValueInt == 1 || newValueInt == 2) {
                        if (activity!!.currentActualTheme != newValueInt) {
                            recreateActivity = true
                        }
                    } else {
                        if (activity!!.currentDelegateTheme != newValueInt) {
                            recreateActivity = true
                        }
                    }

                    if (recreateActivity) {
                        // The MainActivity flag is set before the recreate is issued.
                        MainActivity.recreateDueToThemeChange = true
                        requireActivity().recreate()
                    }
                    // Returning true also lets the preference store the new value itself.
                    success = true
                }

                success
            }

            findPreference<Preference>("file_operation_type")?.setSummaryProvider(
                ListPreference.SimpleSummaryProvider.getInstance()
            )
            // Switching to 1 from another value waits for confirmation. The listener returns false
            // so the value is not stored yet. The OK button then stores it through setValue, which
            // does not call this listener again. Cancel leaves the old value.
            findPreference<Preference>("file_operation_type")?.setOnPreferenceChangeListener { preference, newValue ->
                var success = true;

                val newValueString = newValue.toString()
                if (newValueString == "1" && (preference as ListPreference).value != "1") {
                    val context = activity!!

                    val confirmationdialog = MaterialAlertDialogBuilder(context)
                    confirmationdialog.setMessage(R.string.dialog_file_operation_type_replace_confirmation_message)
                    confirmationdialog.setTitle(R.string.dialog_file_operation_type_replace_confirmation_title)
                    confirmationdialog.setPositiveButton(
                        R.string.dialog_file_operation_type_replace_confirmation_ok,
                        { dialogInterface, i ->
                            preference.setValue(newValueString)
                        })
                    confirmationdialog.setNegativeButton(
                        R.string.dialog_file_operation_type_replace_confirmation_cancel,
                        { dialogInterface, i ->

                        })
                    confirmationdialog.setCancelable(true)
                    confirmationdialog.create().show()

                    success = false;
                }

                success
            }

            // For tree URIs, the summary shows only the folder name: the path's text after the
            // last colon, then after the last slash, falling back to the last path segment. For
            // example, "/tree/primary:Pictures/Out" gives "Out". If both are empty, the full
            // stored string is shown.
            findPreference<Preference>("output_folder")?.setSummaryProvider { pref ->
                var dirStr = Commons.getOutputDir(requireContext())
                if (!Commons.isAndroidKitkatOrBelow()) {
                    var dirStrTmp = dirStr
                    val lastPathSegment = Uri.parse(dirStrTmp).lastPathSegment
                    val path = Uri.parse(dirStrTmp).path

                    if (path != null) {
                        var parts = path.substringAfterLast(":").substringAfterLast("/")
                        if (parts.isNotEmpty()) {
                            dirStrTmp = parts
                        } else if (lastPathSegment != null) {
                            parts = lastPathSegment.substringAfterLast(":").substringAfterLast("/")
                            if (parts.isNotEmpty()) {
                                dirStrTmp = parts
                            }
                        }
                    } else if (lastPathSegment != null) {
                        val parts = lastPathSegment.substringAfterLast(":").substringAfterLast("/")
                        if (parts.isNotEmpty()) {
                            dirStrTmp = parts
                        }
                    }

                    dirStr = dirStrTmp // convert to name
                }

                dirStr
            }
            // Clicking the preference hands off to the activity's folder flow and reports the
            // click as handled.
            findPreference<Preference>("output_folder")?.setOnPreferenceClickListener {
                val settingsActivity = activity as SettingsActivity
                settingsActivity.onDirectorySettingClick()
                true
            }
            // The folder preference stays hidden until Commons reports the output folder as
            // initialized.
            findPreference<Preference>("output_folder")?.isVisible =
                Commons.getOutputDirInitialized(requireContext(), false)

            if (CommonsJava.isDynamicColorsAvailableBasedOnAndroidVersion()) {
                val dynamicColorsPref =
                    findPreference<SwitchPreference>("dynamic_colors_enabled")
                if (dynamicColorsPref != null) {
                    // The listener flips the stored flag itself instead of using newValue, then
                    // recreates the activity to apply the colors. If anything throws, it returns
                    // whether dynamic colors are available on this Android version.
                    dynamicColorsPref.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { preference, newValue ->
                            try {
                                CommonsJava.setDynamicColorsEnabled(
                                    activity,
                                    !CommonsJava.isDynamicColorsEnabled(activity) && CommonsJava.isDynamicColorsAvailableBasedOnAndroidVersion()
                                )
                                MainActivity.recreateDueToThemeChange = true
                                requireActivity().recreate()
                                true
                            } catch (ex: Exception) {
                                CommonsJava.isDynamicColorsAvailableBasedOnAndroidVersion()
                            }
                        }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val showForegroundPref =
                    findPreference<SwitchPreference>("android_13_show_foreground_notification")
                if (showForegroundPref != null) {
                    // The listener always returns false so the switch never toggles itself. The
                    // activity method changes the setting and refreshes the switch.
                    showForegroundPref.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { preference, newValue ->
                            try {
                                val activity = activity as SettingsActivity?
                                activity?.onAndroid13ForegroundNotificationSettingChange()
                            } catch (ex: Exception) {
                            }
                            false
                        }

                    // The switch is disabled while a refresh is pending and is handed to the
                    // activity for in-place refreshes. A failed cast is swallowed, which leaves
                    // the field null, so the next refreshPage rebuilds the fragment.
                    try {
                        val settingsActivity = activity as SettingsActivity
                        showForegroundPref.isEnabled =
                            !CommonsJava.getSettingRefreshPendingAndroid13ShowForegroundServiceNotification(
                                settingsActivity
                            )
                        settingsActivity.android13PostForegroundServiceNotificationPreference =
                            showForegroundPref
                    } catch (ex: Exception) {
                    }
                }
            }
        }

        /**
         * Forwards the home item to the activity, so both menu paths share the same up navigation.
         */
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                android.R.id.home -> {
                    val settingsActivity = activity as SettingsActivity
                    settingsActivity.onOptionsItemSelected(item)
                    return true;
                }
            }
            return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Request codes that route picker results and permission callbacks to their branches. The
         * document tree result is matched against 1 and the notification permission result against
         * 200.
         */
        val REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 100
        val REQUEST_CODE_DOCUMENT_TREE = 1
        const val REQUEST_CODE_ANDROID_13_POST_NOTIFICATION_PERMISSION = 200
    }
}
