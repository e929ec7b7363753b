/*
 * Exposes one method per request kind. Most of them check their arguments, build a request object
 * and hand it to a_4 together with a wrapper around the caller's j0, so the result reaches the
 * caller later through that wrapper. Methods that take an access token first go through x, which
 * parses the token into an A5 and either passes it on at once or asks a_4 for it first. The static
 * helpers m, access$2900, o, p and q let those wrappers call back into this instance to chain
 * follow-up sends. e is the shared last step of several chains.
 */
package com.google.firebase.auth.E.a;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.D;

import g.b.a.c.e.g.A5;
import g.b.a.c.e.g.J5;
import g.b.a.c.e.g.K5;
import g.b.a.c.e.g.P5;
import g.b.a.c.e.g.S5;
import g.b.a.c.e.g.U5;
import g.b.a.c.e.g.V4;
import g.b.a.c.e.g.W5;
import g.b.a.c.e.g.a6;
import g.b.a.c.e.g.b6;
import g.b.a.c.e.g.c6;
import g.b.a.c.e.g.d5;
import g.b.a.c.e.g.g6;
import g.b.a.c.e.g.h5;
import g.b.a.c.e.g.i6;
import g.b.a.c.e.g.j5;
import g.b.a.c.e.g.l5;
import g.b.a.c.e.g.m5;
import g.b.a.c.e.g.p5;
import g.b.a.c.e.g.q5;
import g.b.a.c.e.g.v5;

import java.util.Objects;

public final class b {

    /**
     * Consulted only by i and o. When its a() is true, i calls Y0() on the request before sending
     * it, and o reports through the callback's d with a V4 instead of through b.
     */
    final z b;
    /**
     * Every request in this class goes out through one of this object's methods. The static
     * helpers reach it as outer.a_4.
     */
    final S0 a_4;

    public b(S0 transport, z connectionChecker){
        this.a_4 = transport;
        this.b = connectionChecker;
    }

    /**
     * tenantId is not checked and may be null. The g0 is given this instance so that it can chain
     * further calls when the reply arrives.
     */
    public final void A(String email, String password, String tenantId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(password);
        Objects.requireNonNull(callback, "null reference");
        g6 request = new g6(email, password, tenantId);
        this.a_4.d(null, request, new g0(this,callback));
    }

    /**
     * No argument is checked here. Compare z, which sends the same S5 type built from email,
     * password and tenantId.
     */
    public final void C(String email, j0 callback) {
        S5 s5 = new S5(email);
        this.a_4.o(s5, new n_2(this,callback));
    }

    /**
     * The custom token is fed to x in the access-token slot. The s wrapper keeps tenantId and
     * continues once x yields an A5.
     */
    public final void D(String customToken, String tenantId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(customToken);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(tenantId);
        this.x(customToken, new s(this,tenantId, callback));
    }

    /**
     * Shares the J5 and a_4.l path with L. Here both sessionInfo and code must be non-empty,
     * whereas L leaves the second J5 field null.
     */
    public final void E(String sessionInfo, String code, String tenantId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(sessionInfo);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(code);
        J5 j5 = new J5(sessionInfo, code, tenantId);
        this.a_4.l(j5, new o1(callback));
    }

    public final void F(String accessToken, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        this.x(accessToken, new w1(this,callback));
    }

    /**
     * Only the email is checked. The password is set on the P5 unchecked, so it may be empty or
     * null.
     */
    public final void G(String email, String password, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        P5 p5 = new P5();
        p5.m(email);
        p5.n(password);
        this.a_4.n(p5, new r(callback));
    }

    public final void H(String email, String password, String accessToken, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(password);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        this.x(accessToken, new p1(this,email, password, callback));
    }

    public final void I(String accessToken, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        this.x(accessToken, new h_2(this,callback));
    }

    /**
     * requestType is passed into d5 without any check.
     */
    public final void J(String email, String requestType, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        d5 d5 = new d5(email, requestType);
        this.a_4.f(d5, new k1(callback));
    }

    public final void K(String accessToken, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        this.x(accessToken, new j_2(this,callback));
    }

    public final void L(String accessToken, String tenantId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        J5 j5 = new J5(accessToken, null, tenantId);
        this.a_4.l(j5, new m1(callback));
    }

    /**
     * The identifier goes to a_4.t unchecked. Compare w, which rejects an empty identifier.
     */
    public final void M(String identifier, j0 callback){
        this.a_4.t(identifier, new l_2(callback));
    }

    public final void N(String newPassword, String accessToken, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(newPassword);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        this.x(accessToken, new v1(this, newPassword, callback));
    }

    public final void O(String accessToken, String displayName, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(displayName);
        this.x(accessToken, new x1(this, displayName, callback));
    }

    /**
     * accessToken has no check of its own here, but x runs checkNotEmpty on it. So every x-based
     * method rejects an empty token with IllegalArgumentException before any send.
     */
    public final void b(j5 request, String accessToken, j0 callback){
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(callback, "null reference");
        this.x(accessToken, new d_2(this, request, callback));
    }

    /**
     * Sent with no token. f_2 turns the k5 reply into an A5 and then runs e through access$2900.
     */
    public final void c(l5 request, j0 callback){
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(callback, "null reference");
        this.a_4.b(null, request, new f_2(this,callback));
    }

    /**
     * Forwards a v5 built by the caller, unchanged. t builds its own v5 and sends it through the
     * same a_4.k with an o handler.
     */
    public final void d(v5 request, j0 callback){
        this.a_4.k(request, new o(callback));
    }

    /**
     * The request's W0() value must be non-empty, or checkNotEmpty throws before anything is sent.
     */
    public final void f(K5 request, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(request.W0());
        this.a_4.m(request, new n1(callback));
    }

    public final void g(U5 request, j0 callback){
        this.a_4.p(request, new z1(callback));
    }

    public final void h(W5 request, j0 callback){
        this.a_4.q(request, new i_2(callback));
    }

    public final void i(a6 request, j0 callback){
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(callback, "null reference");
        // The Y0() call happens before the send, so the request already reflects it when a_4.c
        // receives it.
        if (this.b.a()){
            request.Y0();
        }
        // e_2 either reports an X4 directly or passes the reply to o, giving itself as the
        // follow-up handler.
        this.a_4.c(null, request, new e_2(this,callback));
    }

    public final void j(b6 request, j0 callback){
        this.a_4.r(request, new l1(this,callback));
    }

    public final void k(i6 request, j0 callback){
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(callback, "null reference");
        this.a_4.e(null, request, new q1(this,callback));
    }

    /**
     * There are two paths. If d1() is true, c1() is run through x as an access token and X
     * continues the work. Otherwise an h5 with a null second argument goes straight to a_4.h with
     * an R0, the same send that the static m performs.
     */
    public final void l(com.google.firebase.auth.d_2 credential, j0 callback){
        Objects.requireNonNull(credential, "null reference");
        if (credential.d1()){
            this.x(credential.c1(), new X(this, credential,callback));
        } else {
            h5 h5 = new h5(credential, null);
            this.a_4.h(h5, new R0(this,callback));
        }
    }

    public final void r(String accessToken, a6 request, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        Objects.requireNonNull(request, "null reference");
        this.x(accessToken, new u1(this,request, callback));
    }

    public final void s(String accessToken, i6 request, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(callback, "null reference");
        this.x(accessToken, new s1(this,request, callback));
    }

    /**
     * Builds a v5 with the fixed argument 4 and sets the email on it. actionCodeSettings is
     * applied only when it is non-null.
     */
    public final void t(String email, com.google.firebase.auth.a actionCodeSettings, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        v5 request = new v5(4);
        request.f(email);
        if (actionCodeSettings != null){
            request.b(actionCodeSettings);
        }
        this.a_4.k(request, new o(callback));
    }

    /**
     * Unlike t, this method dereferences actionCodeSettings for f1() before anything else, so a
     * null value throws NullPointerException. customLocale is set unchecked.
     */
    public final void u(String providerId, com.google.firebase.auth.a actionCodeSettings, String customLocale, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(providerId);
        v5 request = new v5(actionCodeSettings.f1());
        request.d(providerId);
        request.b(actionCodeSettings);
        request.h(customLocale);
        this.a_4.k(request, new j1(callback));
    }

    public final void v(String accessToken, D phoneCredential, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        Objects.requireNonNull(phoneCredential, "null reference");
        this.x(accessToken, new q(this,phoneCredential, callback));
    }

    /**
     * The same m5 request type that x sends when it needs a token, but here the reply goes to N.
     */
    public final void w(String identifier, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(identifier);
        m5 m5 = new m5(identifier);
        this.a_4.i(m5, new N(callback));
    }

    public final void y(String accessToken, String providerId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(providerId);
        this.x(accessToken, new p(this,providerId, callback));
    }

    /**
     * Only email and password are checked, and tenantId may be null. C sends the same S5 type
     * built from the email alone.
     */
    public final void z(String email, String password, String tenantId, j0 callback){
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(password);
        S5 s5 = new S5(email, password, tenantId);
        this.a_4.o(s5, new C(this,callback));
    }

    /**
     * Only Y0() of the A5 is sent, as a p5 through a_4.j. The other values travel inside h1 and
     * are used when the reply arrives. The two string arguments may be null: c_2 passes null for
     * both, and access$2900 always passes null for the second.
     */
    final void e(A5 accountInfoRequest, String operation, String email, Boolean isNewUser,
                              com.google.firebase.auth.N userProfile, j0 callback, Q0 caller) {
        Objects.requireNonNull(accountInfoRequest, "null reference");
        Objects.requireNonNull(caller, "null reference");
        Objects.requireNonNull(callback, "null reference");
        String idToken = accountInfoRequest.Y0();
        p5 request = new p5(idToken);
        this.a_4.j(request, new h1(caller, email, operation, isNewUser, userProfile, callback, accountInfoRequest));
    }

    // Hands the parsed token straight to the callback when a() holds, otherwise requests it first.
    private final void x(String accessToken, T0<A5> callback){
        // The check is repeated here so that callers without their own check, such as b, still
        // reject an empty token.
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(accessToken);
        A5 requestRef = A5.X0(accessToken);
        // When a() is false, V0() of the parsed token is sent as an m5. The u wrapper receives the
        // original callback, which x itself never calls on this path.
        if (requestRef.a()) {callback.b(requestRef);return;}
        String idToken = requestRef.V0();
        m5 getResp = new m5(idToken);
        this.a_4.i(getResp, new u(callback));
    }

    /**
     * Performs the same send as the non-x branch of l, but lets a wrapper supply its own h5.
     */
    static void m(b outer, h5 request, j0 caller) {
        Objects.requireNonNull(outer);
        Objects.requireNonNull(caller, "null reference");
        outer.a_4.h(request, new R0(outer, caller));
    }

    /**
     * Passes null into e's second slot and into its profile slot, and puts operation in e's third
     * slot. For example, f_2 calls this with operation null and isNewUser false.
     */
    static void access$2900(b outer, A5 accountInfoRequest, String operation, Boolean isNewUser,
                            j0 caller, Q0 callback) {
        outer.e(accountInfoRequest, null, operation, isNewUser, null, caller, callback);
    }

    static void o(b outer, c6 response, j0 caller, Q0 callback) {
        Objects.requireNonNull(outer);
        // When k() is true, the reply is reported and no chaining happens. a() selects the fixed
        // status code 17012; otherwise the status comes from j().
        if (response.k()) {
            com.google.firebase.auth.N userProfile = response.p();
            String oauthAccessToken = response.c();
            String oauthIdToken = response.l();
            Status respStatus;
            if (response.a()) {
                respStatus = new Status(17012);
            } else {
                respStatus = com.google.firebase.auth.internal.g_2.a(response.j());
            }

            // With b.a() true, the caller gets the status together with the profile and both
            // tokens through d as a V4. Otherwise it gets only the status through b.
            if (outer.b.a()) {
                caller.d(new V4(respStatus, userProfile, oauthAccessToken, oauthIdToken));
            } else {
                caller.b(respStatus);
            }
        } else {
            // When k() is false, an A5 is built from g(), b() and h() with token type "Bearer",
            // and e continues the chain with this reply's f(), d(), i() and p().
            outer.e(
                    new A5(response.g(), response.b(), Long.valueOf(response.h()), "Bearer"),
                    response.f(), response.d(), response.i(), response.p(), caller, callback);
        }
    }

    /**
     * Every argument is null-checked. The request goes through a_4.n, the same call G uses, and i1
     * holds all the state needed for the next step.
     */
    static void p(b outer, j0 callback, A5 accountInfoRequest,
                                 q5 sideEffectDelegate, P5 request, Q0 caller) {
        Objects.requireNonNull(outer);
        Objects.requireNonNull(callback, "null reference");
        Objects.requireNonNull(accountInfoRequest, "null reference");
        Objects.requireNonNull(sideEffectDelegate, "null reference");
        Objects.requireNonNull(request, "null reference");
        Objects.requireNonNull(caller, "null reference");
        outer.a_4.n(request, new i1(outer, request, sideEffectDelegate, callback, accountInfoRequest, caller));
    }

    /**
     * Sends a p5 from Y0() of the A5 just as e does, but the reply goes to x0, which also holds
     * the P5.
     */
    static void q(b outer, j0 callback, A5 accountInfoRequest, P5 request, Q0 caller) {
        Objects.requireNonNull(outer);
        Objects.requireNonNull(callback, "null reference");
        String idToken = accountInfoRequest.Y0();
        p5 p5 = new p5(idToken);
        outer.a_4.j(p5, new x0(outer, caller, callback, accountInfoRequest, request));
    }
}
