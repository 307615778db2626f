/*
 * Keeps only the digits of a CPF string and left-pads them with zeros to eleven characters,
 * logging the value before and after padding.
 */
package calbebex.comission.keycloakspi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentoUtils {

  private static final Logger log = LoggerFactory.getLogger(DocumentoUtils.class);  

  public static String normalizarCPF(String cpf) {
    String cpfFormatado = cpf.replaceAll("[^0-9]", "");
    // Example: "123.456-78" leaves 8 digits, so 3 zeros are added, giving "00012345678". With
    // eleven or more digits this is zero or negative and the digits are returned unchanged.
    int qtdZerosParaAdicionar = 11 - cpfFormatado.length();

    if (qtdZerosParaAdicionar > 0) {
      log.info("CPF sem ajuste: " + cpfFormatado);
      StringBuilder cpfComZeros = new StringBuilder(cpfFormatado);
      for (int i = 0; i < qtdZerosParaAdicionar; i++) {
        cpfComZeros.insert(0, "0");
      }
      cpfFormatado = cpfComZeros.toString();
      log.info("CPF com ajuste: " + cpfFormatado);
    }

    return cpfFormatado;
  }

}
