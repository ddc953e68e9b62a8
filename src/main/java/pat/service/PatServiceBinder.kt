/*
 * The binder that clients get; its transaction handling comes from PATServiceStub.
 */
package pat.service

import com.samsung.android.privateaccesstokens.components.services.PATService
import pat.binder.PATServiceStub

class PatServiceBinder(val service: PATService) : PATServiceStub()
