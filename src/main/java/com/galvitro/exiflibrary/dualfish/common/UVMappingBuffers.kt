package com.galvitro.exiflibrary.dualfish.common

import java.nio.FloatBuffer
import java.nio.ShortBuffer

/** A mesh that maps one fisheye image onto the sphere: vertices (x, y, z), texcoords (u, v), indices. */
class UVMappingBuffers(val vertices: FloatBuffer, val texcoords: FloatBuffer, val indices: ShortBuffer)
