/*
 * Two named constant sets, each holding four float parameters; NEAR passes its fourth value,
 * landScapeEmphasis, positionally.
 */
package com.galvitro.spherelibrary.values

enum class PositionParams(val base: Float, val scaleEffect: Float, val landScapeOffset: Float, val landScapeEmphasis: Float){
  NEAR (base = -0.18f, scaleEffect = 0.18f, landScapeOffset = -0.22f, 0f),
  FAR(base = 1.73f, scaleEffect = 0.15f, landScapeOffset = -0.35f, 0.2f)
}
