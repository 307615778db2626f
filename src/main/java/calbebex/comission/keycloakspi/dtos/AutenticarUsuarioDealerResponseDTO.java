/*
 * Maps an authentication reply from a dealer login service, in XML, onto nested Java objects
 * through Jackson XML annotations, while Lombok generates accessors, constructors and builders.
 * The root object wraps a result object, which wraps an Authentication record. That record carries
 * the login status, tokens, the user's and dealer's profile fields, an optional password-expiry
 * alert and a list of permission names. Each Java field is bound to the XML element or attribute
 * named in its annotation, not to its own name.
 */
package calbebex.comission.keycloakspi.dtos;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * The local name sets the outer element name that is written when this object is serialized.
 */
@JacksonXmlRootElement(localName = "AutenticarUsuarioDealerResponse")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Builder
public class AutenticarUsuarioDealerResponseDTO {

    @JacksonXmlProperty(localName = "AutenticarUsuarioDealerResult")
    private AutenticarUsuarioDealerResult autenticarUsuarioDealerResult;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class AutenticarUsuarioDealerResult {

        @JacksonXmlProperty(localName = "Authentication")
        private Authentication authentication;

        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        @Builder
        public static class Authentication {

            @JacksonXmlProperty(localName = "AuthenticationStatus")
            private String authenticationStatus;

            @JacksonXmlProperty(localName = "AuthenticationStatusTexto")
            private String authenticationStatusTexto;

            /**
             * Primitive fields like this one read as 0, or false for booleans, when their element
             * is missing, so absence cannot be told apart from an explicit zero.
             */
            @JacksonXmlProperty(localName = "FalhasAutenticacao")
            private int falhasAutenticacao;

            @JacksonXmlProperty(localName = "TokenAutenticacao")
            private String tokenAutenticacao;

            /**
             * Read from an attribute on the Authentication element rather than from a child
             * element, unlike every other field here.
             */
            @JacksonXmlProperty(localName = "TokenAutorizacao", isAttribute = true)
            private String tokenAutorizacao;

            @JacksonXmlProperty(localName = "AlertaExpiracaoSenha")
            private AlertaExpiracaoSenha alertaExpiracaoSenha;

            @JacksonXmlProperty(localName = "CodigoTransacao")
            private String codigoTransacao;

            @JacksonXmlProperty(localName = "StatusTransacao")
            private int statusTransacao;

            @JacksonXmlProperty(localName = "CpfCnpj")
            private String cpfCnpj;

            @JacksonXmlProperty(localName = "Dealer")
            private String dealer;

            @JacksonXmlProperty(localName = "NomeCompleto")
            private String nomeCompleto;

            @JacksonXmlProperty(localName = "UsuarioMaster")
            private boolean usuarioMaster;

            @JacksonXmlProperty(localName = "SenhaExpirada")
            private boolean senhaExpirada;

            @JacksonXmlProperty(localName = "Bloqueado")
            private boolean bloqueado;

            /**
             * Kept as raw text, and no date parsing happens in this class.
             */
            @JacksonXmlProperty(localName = "DataAtualizacao")
            private String dataAtualizacao;

            @JacksonXmlProperty(localName = "Cargo")
            private String cargo;

            @JacksonXmlProperty(localName = "NomeDealer")
            private String nomeDealer;

            @JacksonXmlProperty(localName = "Montadora")
            private int montadora;

            @JacksonXmlProperty(localName = "Filial")
            private int filial;

            @JacksonXmlProperty(localName = "Email")
            private String email;

            @JacksonXmlProperty(localName = "Dealers")
            private String dealers;

            @JacksonXmlProperty(localName = "NomeFilial")
            private String nomeFilial;

            @JacksonXmlProperty(localName = "CnpjDealer")
            private String cnpjDealer;

            @JacksonXmlProperty(localName = "CodigoSeguradora")
            private int codigoSeguradora;

            @JacksonXmlProperty(localName = "CodigoEscritorio")
            private int codigoEscritorio;

            /**
             * The Permissoes wrapper element holds repeated string children, one list entry each,
             * so <Permissoes><string>A</string><string>B</string></Permissoes> becomes ["A", "B"].
             */
            @JacksonXmlElementWrapper(localName = "Permissoes")
            @JacksonXmlProperty(localName = "string")
            private List<String> permissoes;

            /**
             * Bound to the nested AlertaExpiracaoSenha element, which holds its own three child
             * elements.
             */
            @Data
            @AllArgsConstructor
            @NoArgsConstructor
            @Builder
            public static class AlertaExpiracaoSenha {

                @JacksonXmlProperty(localName = "DiasRestantesParaTroca")
                private int diasRestantesParaTroca;

                @JacksonXmlProperty(localName = "ExibirAlerta")
                private boolean exibirAlerta;

                @JacksonXmlProperty(localName = "Mensagem")
                private String mensagem;
            }
        }

    }
}
