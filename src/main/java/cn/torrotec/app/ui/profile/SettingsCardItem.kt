/*
 * Renders the settings card as a lazy-list item and binds its entries to local files, cloud
 * projects, billing and the about page. It derives two flags from userState, then builds
 * remembered callbacks. Each cached callback is replaced only when the scope, builders, API
 * client, session store or billing manager it depends on changes. Local and cloud entries hand off
 * to openLocalFileManager and refreshCloudProjects. Billing, when the user is logged in, switches
 * page to Billing, starts refreshBillingStatus and loads products into planProducts.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.torrotec.app.data.billing.AdjustBillingManager
import cn.torrotec.app.data.billing.BillingPlanProduct
import cn.torrotec.app.data.file.ExportedResultFile
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor holds the coroutine scope, data sources, clients and the state holders that the
 * card's callbacks read or write.
 */
internal class SettingsCardItem(
    private val scope: CoroutineScope,
    private val buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    private val exportFiles: () -> List<ExportedResultFile>,
    private val apiClient: AdjustApiClient,
    private val sessionStore: UserSessionStore,
    private val onOpenParameters: () -> Unit,
    private val billingManager: AdjustBillingManager,
    private val userState: MutableState<ProfileUserState>,
    private val localFilesOpenedExternally: MutableState<Boolean>,
    private val page: MutableState<ProfilePage>,
    private val localStatus: MutableState<String>,
    private val localProjects: MutableState<List<CloudUploadPayload>>,
    private val localExports: MutableState<List<ExportedResultFile>>,
    private val userSession: MutableState<UserSession?>,
    private val authMode: MutableState<ProfileAuthMode>,
    private val cloudStatus: MutableState<String>,
    private val cloudProjects: MutableState<List<CloudProjectDto>>,
    private val planStatus: MutableState<String>,
    private val planProducts: MutableState<List<BillingPlanProduct>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Same skip check as the other items: matching changed flags plus a skipping composer keep
        // the previous output.
        if ((changed and 0x11) == 0x10) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(1421639688, changed, -1, "cn.torrotec.app.ui.profile.ProfileScreen.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:900)")
        }
        val isLoggedIn = userState.value.isLoggedIn
        // Billing is offered unless the plan string is exactly "lifetime". The comparison is
        // case-sensitive, so a plan of "Lifetime" still yields true.
        val canOpenBilling = userState.value.plan != "lifetime"
        // Callbacks are remembered and only rebuilt when a captured dependency changes.
        composer.startReplaceGroup(-548108138)
        // The checks are joined with non-short-circuit or, so each changed call runs and stores
        // its current argument. With || a true first check would leave later slots holding old
        // values and misfire on the next pass.
        val localDataInvalid = composer.changedInstance(scope) or
            composer.changed(buildCloudUploadPayloads) or
            composer.changed(exportFiles)
        // Opening local data gives openLocalFileManager the scope, the two builders and the
        // holders it writes status, projects and exports into.
        val onOpenLocalData: () -> Unit = composer.cache(localDataInvalid) {
            {
                openLocalFileManager(
                    scope = scope,
                    localFilesOpenedExternally = localFilesOpenedExternally,
                    page = page,
                    localStatus = localStatus,
                    buildCloudUploadPayloads = buildCloudUploadPayloads,
                    exportFiles = exportFiles,
                    localProjects = localProjects,
                    localExports = localExports,
                )
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548106250)
        // Cloud data also depends on the API client and session store, so a new instance of either
        // rebuilds the callback.
        val cloudDataInvalid = composer.changedInstance(scope) or
            composer.changed(buildCloudUploadPayloads) or
            composer.changedInstance(apiClient) or
            composer.changedInstance(sessionStore)
        val onOpenCloudData: () -> Unit = composer.cache(cloudDataInvalid) {
            {
                refreshCloudProjects(
                    scope = scope,
                    userSession = userSession,
                    authMode = authMode,
                    page = page,
                    cloudStatus = cloudStatus,
                    buildCloudUploadPayloads = buildCloudUploadPayloads,
                    localProjects = localProjects,
                    localStatus = localStatus,
                    apiClient = apiClient,
                    cloudProjects = cloudProjects,
                    sessionStore = sessionStore,
                    userState = userState,
                    planStatus = planStatus,
                )
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548102282)
        // Only these four instances invalidate the billing callback. The state holders it captures
        // are read through .value at click time, so their contents are current without a rebuild.
        val billingInvalid = composer.changedInstance(scope) or
            composer.changedInstance(apiClient) or
            composer.changedInstance(sessionStore) or
            composer.changedInstance(billingManager)
        val onOpenBilling: () -> Unit = composer.cache(billingInvalid) {
            {
                if (userState.value.isLoggedIn) {
                    // The page is set to Billing before the refresh and the product load are
                    // started. Fetched products reach planProducts only through the loadProducts
                    // callback.
                    page.value = ProfilePage.Billing
                    refreshBillingStatus(
                        scope = scope,
                        userSession = userSession,
                        planStatus = planStatus,
                        apiClient = apiClient,
                        sessionStore = sessionStore,
                        userState = userState,
                        cloudProjects = cloudProjects,
                        cloudStatus = cloudStatus,
                        authMode = authMode,
                        page = page,
                    )
                    billingManager.loadProducts { products -> planProducts.value = products }
                } else {
                    // Logged-out users are sent to openAuth in Login mode instead of billing.
                    authMode.openAuth(page, ProfileAuthMode.Login)
                }
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548090632)
        val onOpenAbout: () -> Unit = composer.cache(false) {
            {
                page.value = ProfilePage.About
            }
        }
        composer.endReplaceGroup()
        // onOpenParameters is passed through as given, without a remembered wrapper.
        SettingsCard(
            isLoggedIn = isLoggedIn,
            canOpenBilling = canOpenBilling,
            onOpenLocalData = onOpenLocalData,
            onOpenCloudData = onOpenCloudData,
            onOpenParameters = onOpenParameters,
            onOpenBilling = onOpenBilling,
            onOpenAbout = onOpenAbout,
            composer = composer,
            changed = 1572864,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
