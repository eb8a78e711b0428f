/*
 * Overwrites the humanoid model's part poses after vanilla setupAnim, mixing the vanilla pose with
 * a bone pose from an echo clip or, failing that, a scythe clip. Each pose becomes a 4x4 matrix,
 * is blended per part with a weight taken from the frame, then is written back as position and
 * Euler angles. The body is solved first, and the matrix k that carries the animated body onto the
 * blended body is stored on the frame and used to attach the arms. vanilla and apply are inverse
 * halves of the same ZYX Euler convention, so a part blended at weight 0 keeps its vanilla pose.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoData;
import com.lanvanix.skills.client.echo.EchoHolder;
import com.lanvanix.skills.client.scythe.ScytheAnimator;
import com.lanvanix.skills.client.scythe.ScytheData;
import com.lanvanix.skills.client.scythe.ScytheHolder;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mengganti pose model vanilla dengan pose campuran antara vanilla dan animasi.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelScytheMixin {
    /**
     * Runs at TAIL so the vanilla angles are already set; require = 0 lets the mixin load even if
     * the target is not found.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
            at = @At("TAIL"), require = 0)
    private void lanvanix$scythePose(HumanoidRenderState state, CallbackInfo ci) {
        // An echo frame wins over a scythe frame, and the return stops the scythe pose from
        // overwriting it.
        if (state instanceof EchoHolder eh && eh.lanvanix$echo() != null) {
            lanvanix$echoPose(eh.lanvanix$echo());
            return;
        }
        if (!(state instanceof ScytheHolder h)) return;
        ScytheAnimator.Frame f = h.lanvanix$scythe();
        if (f == null) return;
        // A frame without its own data falls back to ScytheData.get(); with neither, the model
        // keeps its vanilla pose.
        ScytheData d = f.data != null ? f.data : ScytheData.get();
        if (d == null) return;
        HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;

        // 1. BADAN dulu (kerangka). Faktor blend = full.
        float full = f.full * f.act;
        // Body, head and legs fade in with full times act, so either factor at 0 leaves them
        // vanilla.
        Matrix4f aBody = anim(d, f, "badan", m.body);
        Matrix4f body = blend(vanilla(m.body), aBody, full);
        // k = body × aBody⁻¹. At weight 1, body equals aBody and k is the identity. At weight 0, k
        // is vanilla body × aBody⁻¹, which moves a bone posed relative to the animated body onto
        // the vanilla body.
        Matrix4f k = new Matrix4f(body).mul(new Matrix4f(aBody).invert());
        f.k = k; // kerangka terlipat → lengan/item mewarisi tubuh ini

        // 2. KEPALA. Animasi kepala dikali rotasi vanilla kepala (kepala
        //    bebas menoleh), lalu blend dari vanilla.
        Matrix4f vHead = vanilla(m.head);
        // The vanilla head angles are read before apply overwrites m.head, and are multiplied in
        // after the animated head so that looking around still turns it.
        Matrix4f look = new Matrix4f().rotationZYX(m.head.zRot, m.head.yRot, m.head.xRot);
        Matrix4f aHead = anim(d, f, "kepala", m.head).mul(look);
        apply(m.head, blend(vHead, aHead, full));

        apply(m.body, body);
        // Kedua tangan DIKOPEL ke badan (k): lengan = gerak badan × animasi
        // tangannya sendiri.
        apply(m.rightArm, blend(vanilla(m.rightArm), new Matrix4f(k).mul(anim(d, f, "lengan_kanan", m.rightArm)), f.act));
        apply(m.leftArm, blend(vanilla(m.leftArm), new Matrix4f(k).mul(anim(d, f, "lengan_kiri", m.leftArm)), f.act));
        apply(m.rightLeg, blend(vanilla(m.rightLeg), anim(d, f, "kaki_kanan", m.rightLeg), full));
        apply(m.leftLeg, blend(vanilla(m.leftLeg), anim(d, f, "kaki_kiri", m.leftLeg), full));
    }

    /**
     * Pose echo. {@code inWorld} → badan dulu sebagai kerangka, lalu bagian lain
     * di-blend dari vanilla; tidak → tiap tulang dipasang langsung. Tulang yang
     * tak ada di clip → pose vanilla dibiarkan.
     */
    private void lanvanix$echoPose(EchoAnimator.Frame f) {
        EchoData d = f.data;
        // Without clip data or world matrices there is nothing to pose, so every part stays
        // vanilla.
        if (d == null || f.world == null) return;
        HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;

        // Outside the world, each bone found in the clip replaces its part outright, with no
        // blending and no k.
        if (!f.inWorld) {
            echoPart(m.head, d, f, "head");
            echoPart(m.body, d, f, "body");
            echoPart(m.rightArm, d, f, "arm_r");
            echoPart(m.leftArm, d, f, "arm_l");
            echoPart(m.rightLeg, d, f, "leg_r");
            echoPart(m.leftLeg, d, f, "leg_l");
            return;
        }

        // Badan DULU (acuan lengan), lalu lengan dikali kerangkanya.
        float full = f.full * f.act;
        // Body and head can lead the full blend: with full 0, bodyW 0.5 and act 0.8, the body
        // still gets weight 0.4.
        float bodyW = Math.max(full, f.bodyW * f.act);
        float headW = Math.max(full, f.headW * f.act);
        Matrix4f aBody = echoAnim(m.body, d, f, "body");
        // Without a body bone nothing has been applied yet, so the whole model stays vanilla and
        // f.k is left unset.
        if (aBody == null) return;
        Matrix4f body = blend(vanilla(m.body), aBody, bodyW);
        Matrix4f k = new Matrix4f(body).mul(new Matrix4f(aBody).invert());
        f.k = k; // kerangka terlipat → lengan/item mewarisi tubuh ini

        Matrix4f look = new Matrix4f().rotationZYX(m.head.zRot, m.head.yRot, m.head.xRot);
        Matrix4f aHead = echoAnim(m.head, d, f, "head");
        if (aHead != null) {
            // aHead is a fresh matrix, so changing it in place with mul(look) touches no shared
            // state.
            apply(m.head, blend(vanilla(m.head), aHead.mul(look), headW));
        }
        apply(m.body, body);

        Matrix4f ar = echoAnim(m.rightArm, d, f, "arm_r");
        Matrix4f al = echoAnim(m.leftArm, d, f, "arm_l");
        if (ar != null) apply(m.rightArm, blend(vanilla(m.rightArm), new Matrix4f(k).mul(ar), f.act));
        if (al != null) apply(m.leftArm, blend(vanilla(m.leftArm), new Matrix4f(k).mul(al), f.act));

        Matrix4f lr = echoAnim(m.rightLeg, d, f, "leg_r");
        Matrix4f ll = echoAnim(m.leftLeg, d, f, "leg_l");
        if (lr != null) apply(m.rightLeg, blend(vanilla(m.rightLeg), lr, full));
        if (ll != null) apply(m.leftLeg, blend(vanilla(m.leftLeg), ll, full));
    }

    /**
     * Matriks WORLD tulang echo dalam ruang model; null bila tulang tak ada.
     */
    private static Matrix4f echoAnim(ModelPart part, EchoData d, EchoAnimator.Frame f,
                                     String bone) {
        int b = d.bone(bone);
        // A negative index means the clip lacks this bone; null tells the caller to leave the part
        // vanilla.
        if (b < 0) return null;
        PartPose rest = part.getInitialPose();
        // Conjugating by C carries the clip's world matrix into model space, and the translation
        // then shifts it by the part's initial pose position.
        return new Matrix4f(C).mul(f.world[b]).mul(C_INV)
                .translate(rest.x(), rest.y(), rest.z());
    }

    private static void echoPart(ModelPart part, EchoData d, EchoAnimator.Frame f, String bone) {
        int b = d.bone(bone);
        if (b < 0) return; // tulang tak terbaca → pose vanilla
        PartPose rest = part.getInitialPose();
        apply(part, new Matrix4f(C).mul(f.world[b]).mul(C_INV)
                .translate(rest.x(), rest.y(), rest.z()));
    }

    /**
     * C maps a point (x, y, z) to (−x, 24 − y, z), flipping X and Y; for example, (1, 0, 0)
     * becomes (−1, 24, 0). C_INV undoes this.
     */
    private static final Matrix4f C =
            new Matrix4f().translate(0, 24f, 0).scale(-1f, -1f, 1f);
    private static final Matrix4f C_INV = new Matrix4f(C).invert();

    private static Matrix4f anim(ScytheData d, ScytheAnimator.Frame f, String bone,
                                 ModelPart part) {
        PartPose rest = part.getInitialPose();
        return new Matrix4f(C).mul(f.world[d.bone(bone)]).mul(C_INV)
                .translate(rest.x(), rest.y(), rest.z());
    }

    /**
     * Builds the part's current pose as a translation followed by Z, Y and X rotation, the same
     * order that apply decomposes.
     */
    private static Matrix4f vanilla(ModelPart p) {
        return new Matrix4f().translation(p.x, p.y, p.z).rotateZYX(p.zRot, p.yRot, p.xRot);
    }

    /**
     * Scale is dropped: only the translation is lerped and the normalized rotation slerped. At w =
     * 0.25 the position is a + 0.25·(b − a). Weights outside 0..1 give a copy of a or b.
     */
    private static Matrix4f blend(Matrix4f a, Matrix4f b, float w) {
        if (w <= 0f) return new Matrix4f(a);
        if (w >= 1f) return new Matrix4f(b);
        Vector3f ta = a.getTranslation(new Vector3f());
        Vector3f tb = b.getTranslation(new Vector3f());
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Quaternionf qb = b.getNormalizedRotation(new Quaternionf());
        return new Matrix4f().translation(ta.lerp(tb, w)).rotate(qa.slerp(qb, w));
    }

    private static void apply(ModelPart p, Matrix4f m) {
        Vector3f t = m.getTranslation(new Vector3f());
        Matrix3f r = new Matrix3f().set(m.getNormalizedRotation(new Quaternionf()));

        // In JOML, mCR names column C and row R, so r20 is the row-2, column-0 entry, which for a
        // ZYX rotation equals −sin(yRot).
        float r20 = r.m02();
        float r21 = r.m12();
        float r22 = r.m22();
        float r10 = r.m01();
        float r00 = r.m00();

        float y = (float) Math.asin(Math.max(-1f, Math.min(1f, -r20)));
        float x, z;
        // When |sin y| is close to 1, the x and z angles become coupled, so z is pinned to 0 and x
        // takes the remaining rotation from other entries.
        if (Math.abs(r20) < 0.9999f) {
            x = (float) Math.atan2(r21, r22);
            z = (float) Math.atan2(r10, r00);
        } else {
            x = (float) Math.atan2(-r.m21(), r.m11());
            z = 0f;
        }

        // Position is overwritten too, so a blended pose can move the pivot away from its vanilla
        // place.
        p.x = t.x;
        p.y = t.y;
        p.z = t.z;
        p.xRot = x;
        p.yRot = y;
        p.zRot = z;
    }
}
