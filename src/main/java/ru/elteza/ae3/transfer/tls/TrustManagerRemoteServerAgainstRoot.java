/*
 * Implements an X509TrustManager that accepts a server chain only if it leads to one configured
 * root. Walking from the leaf, it succeeds when a certificate equals the root or is signed by the
 * root's key. Otherwise the next certificate in the chain must be a CA that signed the current
 * one, or the check fails. getAcceptedIssuers reports only that root.
 */
package ru.elteza.ae3.transfer.tls;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustManagerRemoteServerAgainstRoot implements X509TrustManager {

    private final X509Certificate rootCa;

    TrustManagerRemoteServerAgainstRoot(final X509Certificate rootCa) {

        this.rootCa = rootCa;
    }

    /**
     * The four listed exceptions mean "not signed by this key" and give false. A
     * CertificateException from verify, for example on bad encoding, passes to the caller.
     */
    private static boolean isSignedBy(final X509Certificate cert, final X509Certificate issuer) throws CertificateException {

        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (final InvalidKeyException e) {
            return false;
        } catch (final NoSuchAlgorithmException e) {
            return false;
        } catch (final NoSuchProviderException e) {
            return false;
        } catch (final SignatureException e) {
            return false;
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {

        // client certificates are not checked
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {

        if (chain == null || chain.length == 0) {
            throw new CertificateException("Invalid certificate, manager: " + this);
        }
        // Example: for [leaf, intermediate] where the root did not sign the leaf, the loop goes on
        // only if the intermediate is a CA and signed the leaf. Then the intermediate is checked
        // against the root.
        for (int i = 0; i < chain.length; ++i) {
            final X509Certificate cert = chain[i];
            // A certificate equal to the root is accepted before its validity dates are checked.
            if (cert.equals(this.rootCa)) {
                return;
            }
            // Throws for an expired or not-yet-valid certificate, ending the whole check.
            cert.checkValidity();
            if (TrustManagerRemoteServerAgainstRoot.isSignedBy(cert, this.rootCa)) {
                return;
            }
            if (i + 1 >= chain.length) {
                break;
            }
            final X509Certificate issuer = chain[i + 1];
            // getBasicConstraints returns -1 for a certificate that is not a CA, so such an issuer
            // ends the walk.
            if (issuer.getBasicConstraints() < 0) {
                break;
            }
            if (!TrustManagerRemoteServerAgainstRoot.isSignedBy(cert, issuer)) {
                break;
            }
        }
        // Reached when the chain runs out or a link fails, without ever reaching the root.
        throw new CertificateException("Invalid certificate, manager: " + this);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        return new X509Certificate[]{
                //
                this.rootCa
                //
        };
    }
}
