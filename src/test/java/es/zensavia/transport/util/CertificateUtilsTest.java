/*
 * Checks how CertificateUtils handles bad input. Alias arrays that are null, empty or shorter than
 * the certificate array must raise IllegalStateException. Aliases whose certificates are all null
 * must give null from newestAlias and an empty array from both filterAliases forms.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificateUtilsTest {

    /**
     * Two null slots: a two-element alias array pairs one alias with each slot, while empty or
     * one-element arrays mismatch.
     */
    private static final X509Certificate[] TWO_MISSING = new X509Certificate[2];

    @Test
    void newestAliasRefusesMissingOrMismatchedAliases() {
        assertThrows(IllegalStateException.class, () -> CertificateUtils.newestAlias(null, TWO_MISSING));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.newestAlias(new String[0], TWO_MISSING));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.newestAlias(new String[] {"a"}, TWO_MISSING));
    }

    @Test
    void filterAliasesRefusesMissingOrMismatchedAliases() {
        assertThrows(IllegalStateException.class, () -> CertificateUtils.filterAliases(null, TWO_MISSING));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.filterAliases(new String[0], TWO_MISSING));
        // The three-argument overload with false must apply the same length check as the
        // two-argument form.
        assertThrows(IllegalStateException.class, () -> CertificateUtils.filterAliases(new String[] {"a"}, TWO_MISSING, false));
    }

    @Test
    void aliasesWithOnlyMissingCertificatesFindNothing() {
        String[] aliases = {"a", "b"};
        assertNull(CertificateUtils.newestAlias(aliases, TWO_MISSING));
        assertArrayEquals(new String[0], CertificateUtils.filterAliases(aliases, TWO_MISSING));
        assertArrayEquals(new String[0], CertificateUtils.filterAliases(aliases, TWO_MISSING, false));
    }

    @Test
    void toBase64RefusesNull() {
        // A null argument must raise IllegalArgumentException, not the IllegalStateException
        // expected from the alias checks above.
        assertThrows(IllegalArgumentException.class, () -> CertificateUtils.toBase64(null));
    }
}
