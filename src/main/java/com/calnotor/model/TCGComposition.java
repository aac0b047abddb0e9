/*
 * Plain data holder for one composition: a 3D point, an angle, dolly and rotation values, an
 * aspect ratio, a resolution, a type code and an importance weight, all filled by the constructor
 * and left public.
 */
package com.calnotor.model;

public class TCGComposition {
    public float x,y,z;
    public float angle;
    public float dolly,rotation;
    public float aspect_ratio;
    public int resolution;
    public int type;
    public float importance;

    public TCGComposition(float x, float y, float z, float angle, float dolly, float rotation, float ratio, int res, int type, float importance){
        this.x=x;
        this.y=y;
        this.z=z;
        this.angle=angle;
        this.dolly=dolly;
        this.rotation=rotation;
        this.aspect_ratio=ratio;
        this.resolution=res;
        this.type=type;
        this.importance=importance;
    }
}
