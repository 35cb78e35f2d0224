/*
 * Checks that Servico picks each service's endpoint by UF, production flag and document type, and
 * gives the UF's numeric code.
 */
package com.quadelor.dfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SefazTest {

    @Test
    void urlAndCodeComeFromTheAuthorizerThatServesTheUf() throws Exception {
        // With false, SP's homologation host is returned; the AC case below passes true and gets
        // the SVRS production address.
        assertEquals("https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx",
                Servico.STATUSSERVICO.getUrlServico("SP", false, TipoDocumento.NFE));
        assertEquals("35", Servico.STATUSSERVICO.getCodigoUF("SP"));
        // AC is served by SVRS in NF-e; AN offers only the event service
        assertEquals("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx",
                Servico.STATUSSERVICO.getUrlServico("AC", true, TipoDocumento.NFE));
        assertNull(Servico.STATUSSERVICO.getUrlServico("AN", false, TipoDocumento.NFE));
        // For MDF-e, SP's status service resolves to the SVRS homologation endpoint rather than
        // one of SP's own.
        assertEquals("https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeStatusServico/MDFeStatusServico.asmx",
                Servico.MDFE_STATUS_SERVICO.getUrlServico("SP", false, TipoDocumento.MDFE));
    }
}
