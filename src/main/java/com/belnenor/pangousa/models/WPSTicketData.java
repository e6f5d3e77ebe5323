/*
 * Plain holder for the values of one ticket lookup, with public fields and a toString that prints
 * them in declaration order for logging; unlike the other models here it is not Serializable.
 */
package com.belnenor.pangousa.models;

public class WPSTicketData {
	public String garagem;
	public int tarifa;
	public String setor;
	public boolean ticketValido;
	public String numeroTicket;
	public long dataConsulta;
	public long dataDeEntrada;
	public int tarifaPaga;
	public int cartaoMascarado;
	public String imagemLink;
	public boolean recorrente;
	public boolean solicitarCodigoSeguranca;
	public boolean permiteRecorrencia;
	public String mensagemValidacao;

	@Override
	public String toString() {
		// String concatenation prints null String fields as the word null rather than failing.
		return "WPSTicketData [garagem=" + garagem + ", tarifa=" + tarifa
				+ ", setor=" + setor + ", ticketValido=" + ticketValido
				+ ", numeroTicket=" + numeroTicket + ", dataConsulta="
				+ dataConsulta + ", dataDeEntrada=" + dataDeEntrada
				+ ", tarifaPaga=" + tarifaPaga + ", cartaoMascarado="
				+ cartaoMascarado + ", imagemLink=" + imagemLink
				+ ", recorrente=" + recorrente
				+ ", solicitarCodigoSeguranca=" + solicitarCodigoSeguranca
				+ ", permiteRecorrencia=" + permiteRecorrencia
				+ ", mensagemValidacao=" + mensagemValidacao + "]";
	}
	
	
}
