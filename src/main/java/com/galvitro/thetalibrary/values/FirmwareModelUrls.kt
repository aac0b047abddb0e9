/*
 * Ties each supported camera model to two string resource ids, one for an update server entry and
 * one for a firmware info link. getFromValue finds the entry for a model by linear scan and
 * returns null for a model not listed.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.values.theta.ThetaModel

enum class FirmwareModelUrls(
  val model: ThetaModel,
  val serverUrl: Int,
  val infoUrl: Int
) {
  V(ThetaModel.THETA_V, R.string.text_server_update_m29_json, R.string.text_uri_theta_v_firmware),
  Z1(ThetaModel.THETA_Z1, R.string.text_server_update_m30_json, R.string.text_uri_theta_z1_firmware),
  SC2(ThetaModel.THETA_SC2, R.string.text_server_update_m22_json, R.string.text_uri_theta_sc2_firmware),
  SC2B(ThetaModel.THETA_SC2_B2B, R.string.text_server_update_m22b_json, R.string.text_uri_theta_sc2_b2b_firmware);

  companion object {

    fun getFromValue(model: ThetaModel): FirmwareModelUrls? {
      for (firmwareModelUrls in values()) {
        if (firmwareModelUrls.model == model) {
          return firmwareModelUrls
        }
      }

      return null
    }
  }
}
