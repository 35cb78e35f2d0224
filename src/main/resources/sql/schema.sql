-- Tables and views the jobs read and write, with only the columns some statement uses.
-- Plain SQL for Microsoft SQL Server (run it with sqlcmd: GO ends each batch); the SQL Server
-- stand-in (stubs/sqlserver) loads this same file into each new database it creates.
-- Names are case-insensitive, as on SQL Server: NFESLOTES and NFesLotes are one table.
-- Where the ERP and the Manager read the same rows under two names, the Manager's name is a
-- simple (updatable) view over the ERP table, as in the product's database.

-- Notas fiscais (ERP table NFs, also named NFS). Principal reads it under its NF* names, the Manager
-- through the view pkgnfe_NFs; columns the ERP has no counterpart for carry the Manager's name.
CREATE TABLE NFs (
	NF_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NFSTATUS CHAR(1),
	NFchNFe VARCHAR(44),
	NFnProt DECIMAL(15,0),
	NFdhRecbto DATETIME,
	NFNFeDigestValue VARCHAR(28),
	NFNatOperacaoNota VARCHAR(60),
	NFModeloNota VARCHAR(2),
	NFSerieNota VARCHAR(3),
	NFNumNota INT,
	NFDataEmissao DATETIME,
	NFDataEntrega DATETIME,
	NFTipoNF VARCHAR(1),
	NFIdentDestino VARCHAR(1),
	NFFinalidade VARCHAR(1),
	NFCodConsumidorFinal VARCHAR(1),
	NFCodPresencaComprador VARCHAR(1),
	NFCodIndIntermed VARCHAR(1),
	NFFiCNPJ VARCHAR(18),
	NFFiRazSocial VARCHAR(60),
	NFFiIE VARCHAR(14),
	NFInsEstSubstituto VARCHAR(14),
	NFFiIM VARCHAR(15),
	NFFiCNAE VARCHAR(7),
	NFFiLogradouro VARCHAR(60),
	NFFiNumero VARCHAR(60),
	NFFiComplemento VARCHAR(60),
	NFFiBairro VARCHAR(60),
	NFFiCodIBGECidade VARCHAR(7),
	NFFiCidade VARCHAR(60),
	NFFiUF VARCHAR(2),
	NFFiCep VARCHAR(9),
	NFFiCPais VARCHAR(4),
	NFFiPais VARCHAR(60),
	NFFiFone VARCHAR(14),
	NFCNPJCPF VARCHAR(20),
	NFRazSocial VARCHAR(60),
	NFNFeIndIEDest VARCHAR(1),
	NFIERG VARCHAR(14),
	NFCodSuframa VARCHAR(9),
	NFEmail VARCHAR(60),
	NFLogradouro VARCHAR(60),
	NFNumero VARCHAR(60),
	NFComplemento VARCHAR(60),
	NFBairro VARCHAR(60),
	NFCodIBGECidade VARCHAR(7),
	NFCidade VARCHAR(60),
	NFUF VARCHAR(2),
	NFCep VARCHAR(9),
	NFCPais VARCHAR(4),
	NFPais VARCHAR(60),
	NFFone VARCHAR(14),
	NFFiDepLogradouro VARCHAR(60),
	NFFiDepNumero VARCHAR(60),
	NFFiDepBairro VARCHAR(60),
	NFFiDepCodIBGECidade VARCHAR(7),
	NFFiDepCidade VARCHAR(60),
	NFFiDepUF VARCHAR(2),
	NFDepCNPJ VARCHAR(18),
	NFDepLogradouro VARCHAR(60),
	NFDepNumero VARCHAR(60),
	NFDepComplemento VARCHAR(60),
	NFDepBairro VARCHAR(60),
	NFDepCodIBGECidade VARCHAR(7),
	NFDepCidade VARCHAR(60),
	NFDepUF VARCHAR(2),
	NFBaseICMS DECIMAL(15,2),
	NFICMS DECIMAL(15,2),
	NFICMSDesonerado DECIMAL(15,2),
	NFVFCPUFDest DECIMAL(15,2),
	NFVICMSUFDest DECIMAL(15,2),
	NFVICMSUFRemet DECIMAL(15,2),
	NFBaseICMSSubst DECIMAL(15,2),
	NFICMSSubst DECIMAL(15,2),
	NFProdutos DECIMAL(15,2),
	NFFRE DECIMAL(15,2),
	NFSeg DECIMAL(15,2),
	NFII DECIMAL(15,2),
	NFIPI DECIMAL(15,2),
	NFPIS DECIMAL(15,2),
	NFCOF DECIMAL(15,2),
	NFOD DECIMAL(15,2),
	NFValorNota DECIMAL(15,2),
	NFvTotTrib DECIMAL(15,2),
	NFServicos DECIMAL(15,2),
	NFISS DECIMAL(15,2),
	NFPisRetido DECIMAL(15,2),
	NFCofinsRetido DECIMAL(15,2),
	NFCSLLRetido DECIMAL(15,2),
	NFBaseIRRFRetido DECIMAL(15,2),
	NFIRRFRetido DECIMAL(15,2),
	NFBasePrevSocRetido DECIMAL(15,2),
	NFPrevSocRetido DECIMAL(15,2),
	NFModFrete VARCHAR(1),
	NFTranspCNPJCPF VARCHAR(18),
	NFTranspRazSocial VARCHAR(60),
	NFTranspIERG VARCHAR(14),
	NFTranspEndereco VARCHAR(60),
	NFTranspCidade VARCHAR(60),
	NFTranspUF VARCHAR(2),
	NFValorFatura DECIMAL(15,2),
	NFIntermedCNPJ VARCHAR(14),
	NFIdCadIntTran VARCHAR(60),
	NFDadosAdicionais VARCHAR(2000),
	NFInfoComplementar VARCHAR(5000),
	NFUFEmbarque VARCHAR(2),
	NFLocalEmbarque VARCHAR(60),
	NFLocalDespacho VARCHAR(60),
	NFProcessoID INT,
	NFFaturaID INT,
	NFTipoPagamento VARCHAR(2),
	NFStatusProcessadoID INT,
	NFStatusCanceladoID INT,
	NFNrDocDoEstrangeiro VARCHAR(20),
	NFFiDepCNPJ VARCHAR(18),
	NFValorDesc DECIMAL(15,2),
	NFAliqISS DECIMAL(7,4),
	NFEmitentePagaFrete VARCHAR(1),
	NFQuantidadeVolumes VARCHAR(15),
	NFEspecie VARCHAR(60),
	NFMarca VARCHAR(60),
	NFNumVolumes VARCHAR(60),
	NFPesoLiquidoKg DECIMAL(15,3),
	NFPesoBrutoKg DECIMAL(15,3),
	NFNFeVersaoAplicativoLote VARCHAR(20),
	NFNFesLoteID INT,
	NFdhRecbtoCanc DATETIME,
	NFnProtCanc DECIMAL(15,0),
	NFnECF VARCHAR(3),
	cStat INT,
	tpAmb VARCHAR(1),
	cUF VARCHAR(2),
	qrCode VARCHAR(600),
	urlChave VARCHAR(85),
	cMunFG VARCHAR(7),
	tpImp VARCHAR(1),
	tpEmis VARCHAR(1),
	dhCont VARCHAR(25),
	xJust VARCHAR(256),
	emit_xFant VARCHAR(60),
	emit_crt VARCHAR(1),
	dest_im VARCHAR(15),
	retirada_xNome VARCHAR(60),
	retirada_xCpl VARCHAR(60),
	retirada_cep VARCHAR(60),
	retirada_cPais VARCHAR(60),
	retirada_xPais VARCHAR(60),
	retirada_fone VARCHAR(60),
	retirada_email VARCHAR(60),
	retirada_ie VARCHAR(60),
	entrega_xNome VARCHAR(60),
	entrega_cep VARCHAR(60),
	entrega_cPais VARCHAR(60),
	entrega_xPais VARCHAR(60),
	entrega_fone VARCHAR(60),
	entrega_email VARCHAR(60),
	entrega_ie VARCHAR(60),
	icms_vFCP VARCHAR(16),
	vFCPST VARCHAR(16),
	vFCPSTRet VARCHAR(16),
	vDesc VARCHAR(16),
	vIPIDevol VARCHAR(16),
	serv_vBC VARCHAR(16),
	serv_vPIS VARCHAR(16),
	serv_vCOFINS VARCHAR(16),
	dCompet VARCHAR(10),
	vDeducao VARCHAR(16),
	serv_vOutro VARCHAR(16),
	vDescIncond VARCHAR(16),
	vDescCond VARCHAR(16),
	vISSRet VARCHAR(16),
	cRegTrib VARCHAR(1),
	transp_vServ VARCHAR(16),
	transp_vBCRet VARCHAR(16),
	transp_pICMSRet VARCHAR(16),
	transp_vICMSRet VARCHAR(16),
	transp_CFOP VARCHAR(4),
	transp_cMunFG VARCHAR(7),
	transp_IdentVagao VARCHAR(20),
	transp_IdentBalsa VARCHAR(20),
	fat_vDesc VARCHAR(16),
	vTroco VARCHAR(16),
	xNEmp VARCHAR(22),
	xPed VARCHAR(60),
	xCont VARCHAR(60),
	safra VARCHAR(9),
	ref VARCHAR(7),
	qTotMes VARCHAR(22),
	qTotAnt VARCHAR(22),
	qTotGer VARCHAR(22),
	vFor VARCHAR(22),
	vTotDed VARCHAR(22),
	vLiqFor VARCHAR(22),
	resptec_CNPJ VARCHAR(14),
	resptec_xContato VARCHAR(60),
	resptec_email VARCHAR(60),
	resptec_fone VARCHAR(14)
)
GO

-- One row per NF-e as the Manager reads and writes it (simple view: updatable).
CREATE VIEW pkgnfe_NFs AS SELECT
	NF_ID,
	NFSTATUS AS STATUS,
	NFchNFe AS chNFe,
	NFnProt AS nProt,
	NFdhRecbto AS dhRecbto,
	NFNFeDigestValue AS digVal,
	NFNatOperacaoNota AS natOp,
	NFModeloNota AS mod_doc,
	NFSerieNota AS serie,
	NFNumNota AS nnf,
	NFDataEmissao AS dhEmi,
	NFDataEntrega AS dhSaiEnt,
	NFTipoNF AS tpNF,
	NFIdentDestino AS idDest,
	NFFinalidade AS finNFe,
	NFCodConsumidorFinal AS indFinal,
	NFCodPresencaComprador AS indPres,
	NFCodIndIntermed AS indIntermed,
	NFFiCNPJ AS emit_cnpj_cpf,
	NFFiRazSocial AS emit_xNome,
	NFFiIE AS emit_ie,
	NFInsEstSubstituto AS emit_iest,
	NFFiIM AS emit_im,
	NFFiCNAE AS emit_cnae,
	NFFiLogradouro AS emit_xLgr,
	NFFiNumero AS emit_nro,
	NFFiComplemento AS emit_xCpl,
	NFFiBairro AS emit_xBairro,
	NFFiCodIBGECidade AS emit_cMun,
	NFFiCidade AS emit_xMun,
	NFFiUF AS emit_uf,
	NFFiCep AS emit_cep,
	NFFiCPais AS emit_cPais,
	NFFiPais AS emit_xPais,
	NFFiFone AS emit_fone,
	NFCNPJCPF AS dest_cnpj_cpf_id,
	NFRazSocial AS dest_xNome,
	NFNFeIndIEDest AS dest_indIEDest,
	NFIERG AS dest_ie,
	NFCodSuframa AS dest_isuf,
	NFEmail AS dest_email,
	NFLogradouro AS dest_xLgr,
	NFNumero AS dest_nro,
	NFComplemento AS dest_xCpl,
	NFBairro AS dest_xBairro,
	NFCodIBGECidade AS dest_cMun,
	NFCidade AS dest_xMun,
	NFUF AS dest_uf,
	NFCep AS dest_cep,
	NFCPais AS dest_cPais,
	NFPais AS dest_xPais,
	NFFone AS dest_fone,
	NFFiDepLogradouro AS retirada_xLgr,
	NFFiDepNumero AS retirada_nro,
	NFFiDepBairro AS retirada_xBairro,
	NFFiDepCodIBGECidade AS retirada_cMun,
	NFFiDepCidade AS retirada_xMun,
	NFFiDepUF AS retirada_uf,
	NFFiDepCNPJ AS retirada_cnpj,
	NFDepCNPJ AS entrega_cnpj,
	NFDepLogradouro AS entrega_xLgr,
	NFDepNumero AS entrega_nro,
	NFDepComplemento AS entrega_xCpl,
	NFDepBairro AS entrega_xBairro,
	NFDepCodIBGECidade AS entrega_cMun,
	NFDepCidade AS entrega_xMun,
	NFDepUF AS entrega_uf,
	NFBaseICMS AS icms_vBC,
	NFICMS AS icms_vICMS,
	NFICMSDesonerado AS icms_vICMSDeson,
	NFVFCPUFDest AS icms_vFCPUFDest,
	NFVICMSUFDest AS icms_vICMSUFDest,
	NFVICMSUFRemet AS icms_vICMSUFRemet,
	NFBaseICMSSubst AS icms_vBCST,
	NFICMSSubst AS icms_vST,
	NFProdutos AS vProd,
	NFFRE AS vFrete,
	NFSeg AS vSeg,
	NFII AS vII,
	NFIPI AS vIPI,
	NFPIS AS vPIS,
	NFCOF AS vCOFINS,
	NFOD AS vOutro,
	NFValorNota AS vNF,
	NFvTotTrib AS vTotTrib,
	NFServicos AS vServ,
	NFISS AS vISS,
	NFPisRetido AS vRetPIS,
	NFCofinsRetido AS vRetCOFINS,
	NFCSLLRetido AS vRetCSLL,
	NFBaseIRRFRetido AS vBCIRRF,
	NFIRRFRetido AS vIRRF,
	NFBasePrevSocRetido AS vBCRetPrev,
	NFPrevSocRetido AS vRetPrev,
	NFModFrete AS modFrete,
	NFTranspCNPJCPF AS transp_CNPJ,
	NFTranspRazSocial AS transp_xNome,
	NFTranspIERG AS transp_IE,
	NFTranspEndereco AS transp_xEnder,
	NFTranspCidade AS transp_xMun,
	NFTranspUF AS transp_UF,
	NFValorFatura AS fat_vLiq,
	NFIntermedCNPJ AS intermediador_CNPJ,
	NFIdCadIntTran AS idCadIntTran,
	NFDadosAdicionais AS infAdFisco,
	NFInfoComplementar AS infCpl,
	NFUFEmbarque AS UFSaidaPais,
	NFLocalEmbarque AS xLocExporta,
	NFLocalDespacho AS xLocDespacho,
	cStat,
	tpAmb,
	cUF,
	qrCode,
	urlChave,
	cMunFG,
	tpImp,
	tpEmis,
	dhCont,
	xJust,
	emit_xFant,
	emit_crt,
	dest_im,
	retirada_xNome,
	retirada_xCpl,
	retirada_cep,
	retirada_cPais,
	retirada_xPais,
	retirada_fone,
	retirada_email,
	retirada_ie,
	entrega_xNome,
	entrega_cep,
	entrega_cPais,
	entrega_xPais,
	entrega_fone,
	entrega_email,
	entrega_ie,
	icms_vFCP,
	vFCPST,
	vFCPSTRet,
	vDesc,
	vIPIDevol,
	serv_vBC,
	serv_vPIS,
	serv_vCOFINS,
	dCompet,
	vDeducao,
	serv_vOutro,
	vDescIncond,
	vDescCond,
	vISSRet,
	cRegTrib,
	transp_vServ,
	transp_vBCRet,
	transp_pICMSRet,
	transp_vICMSRet,
	transp_CFOP,
	transp_cMunFG,
	transp_IdentVagao,
	transp_IdentBalsa,
	fat_vDesc,
	vTroco,
	xNEmp,
	xPed,
	xCont,
	safra,
	ref,
	qTotMes,
	qTotAnt,
	qTotGer,
	vFor,
	vTotDed,
	vLiqFor,
	resptec_CNPJ,
	resptec_xContato,
	resptec_email,
	resptec_fone
FROM NFs
GO

-- Items of the notas (ERP table NFsItems): Principal reads it under its NFsItem* names, the Manager
-- through the view pkgnfe_Det.
CREATE TABLE NFsItems (
	NFsItem_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NFsItemNFID INT,
	NFsItemItem INT,
	NFsItemDadosAdicionais VARCHAR(500),
	NFsItemModelo VARCHAR(120),
	NFsItemNCM VARCHAR(8),
	NFsItemCEST VARCHAR(7),
	NFsItemIndEscala VARCHAR(1),
	NFsItemCBenefiscal VARCHAR(10),
	NFsItemCodCFOP VARCHAR(4),
	NFsItemUnidade VARCHAR(6),
	NFsItemQuant DECIMAL(15,4),
	NFsItemValUnit DECIMAL(21,10),
	NFsItemTotalUnit DECIMAL(15,2),
	NFsItemEANTrib VARCHAR(14),
	NFsItemUnidadeTrib VARCHAR(6),
	NFsItemQuantTrib DECIMAL(15,4),
	NFsItemValUnitTrib DECIMAL(21,10),
	NFsItemFrete DECIMAL(15,2),
	NFsItemSeguro DECIMAL(15,2),
	NFsItemOD DECIMAL(15,2),
	NFsItemIndTot VARCHAR(1),
	NFsItemNumPedido VARCHAR(15),
	NFsItemNumItemPedido VARCHAR(6),
	NFsItemNFCI VARCHAR(36),
	NFsItemServico BIT,
	NFsItemVTotTrib DECIMAL(15,2),
	NFsItemPercDevolvido DECIMAL(5,2),
	NFsItemIpiDevolvido DECIMAL(15,2),
	NFsItemCProdANVISA VARCHAR(13),
	NFsItemMedXMotivoIsencao VARCHAR(255),
	NFsItemMedVPMC DECIMAL(15,2),
	NFsItemCProdANP VARCHAR(9),
	NFsItemDescANP VARCHAR(95),
	NFsItemUFCons VARCHAR(2),
	NFsItemModBCICMS VARCHAR(1),
	NFsItemBaseICMS DECIMAL(15,2),
	NFsItemAliqICMN DECIMAL(7,4),
	NFsItemICMS DECIMAL(15,2),
	NFsItemModBCICMSST VARCHAR(1),
	NFsItemAliqMVAST DECIMAL(7,4),
	NFsItemBCICMSST DECIMAL(15,2),
	NFsItemAliqICMSST DECIMAL(7,4),
	NFsItemICMSSubTri DECIMAL(15,2),
	NFsItemVICMSDeson DECIMAL(15,2),
	NFsItemMotDesICMS INT,
	NFsItemICMsOperacao DECIMAL(15,2),
	NFsItemPercDiferimento DECIMAL(7,4),
	NFsItemICMSDiferido DECIMAL(15,2),
	NFsItemVBCSTRet DECIMAL(15,2),
	NFsItemPST DECIMAL(7,4),
	NFsItemVICMSSubstituto DECIMAL(15,2),
	NFsItemVICMSSTRet DECIMAL(15,2),
	NFsItemVBCFCP DECIMAL(15,2),
	NFsItemPFCPUF DECIMAL(7,4),
	NFsItemVFCPUF DECIMAL(15,2),
	NFsItemAliqSNCredito DECIMAL(7,4),
	NFsItemCredICMSSN DECIMAL(15,2),
	NFsItemBaseII DECIMAL(15,2),
	NFsItemDespAduaneira DECIMAL(15,2),
	NFsItemII DECIMAL(15,2),
	NFsItemIOF DECIMAL(15,2),
	NFsItemCEnq VARCHAR(3),
	NFsItemCSTIPI VARCHAR(2),
	NFsItemBaseIPI DECIMAL(15,2),
	NFsItemAliqIPI DECIMAL(7,4),
	NFsItemIPI DECIMAL(15,2),
	NFsItemCodServico VARCHAR(5),
	NFsItemCSTPIS VARCHAR(2),
	NFsItemBasePIS DECIMAL(15,2),
	NFsItemAliqPIS DECIMAL(7,4),
	NFsItemPIS DECIMAL(15,2),
	NFsItemVAliqPIS DECIMAL(15,4),
	NFsItemCSTCOFINS VARCHAR(2),
	NFsItemBaseCOFINS DECIMAL(15,2),
	NFsItemAliqCOFINS DECIMAL(7,4),
	NFsItemCOFINS DECIMAL(15,2),
	NFsItemVAliqCOFINS DECIMAL(15,4),
	NFsItemVBCUFDest DECIMAL(15,2),
	NFsItemVBCFCPUFDest DECIMAL(15,2),
	NFsItemPFCPUFDest DECIMAL(7,4),
	NFsItemPICMSUFDest DECIMAL(7,4),
	NFsItemPICMSInter DECIMAL(5,2),
	NFsItemPICMSInterPart DECIMAL(5,2),
	NFsItemVFCPUFDest DECIMAL(15,2),
	NFsItemVICMSUFDest DECIMAL(15,2),
	NFsItemVICMSUFRemet DECIMAL(15,2),
	NFsItemModeloID INT,
	NFsItemAcrDesc DECIMAL(21,10),
	NFsItemTotalAcrDesc DECIMAL(15,2),
	NFsItemFabricanteID VARCHAR(60),
	NFsItemNVE VARCHAR(6),
	NFsItemAdiNDraw VARCHAR(11),
	NFsItemNFsDIsAdicaoID INT,
	NFsItemNumAdicao VARCHAR(3),
	NFsItemNumSeqAdicao VARCHAR(3),
	NFsItemVDescDI DECIMAL(15,2),
	NFsItemCST VARCHAR(4),
	NFsItemAliqICM DECIMAL(7,4),
	NFsItemAliqICMSSTN DECIMAL(7,4),
	NFsItemAliqICMSSN DECIMAL(7,4),
	NFsItemICMSSN DECIMAL(15,2),
	NFsItemDifAliqIcms DECIMAL(15,2),
	NFsItemTpCalcPIS VARCHAR(1),
	NFsItemTpCalcCOFINS VARCHAR(1),
	prod_cProd VARCHAR(60),
	prod_cEAN VARCHAR(14),
	prod_CNPJFab VARCHAR(14),
	prod_EXTIPI VARCHAR(3),
	prod_vDesc VARCHAR(16),
	nRECOPI VARCHAR(20),
	veic_tpOp VARCHAR(40),
	veic_chassi VARCHAR(40),
	veic_cCor VARCHAR(40),
	veic_xCor VARCHAR(40),
	veic_pot VARCHAR(40),
	veic_cilin VARCHAR(40),
	veic_pesoL VARCHAR(40),
	veic_pesoB VARCHAR(40),
	veic_nSerie VARCHAR(40),
	veic_tpComb VARCHAR(40),
	veic_nMotor VARCHAR(40),
	veic_CMT VARCHAR(40),
	veic_dist VARCHAR(40),
	veic_anoMod VARCHAR(40),
	veic_anoFab VARCHAR(40),
	veic_tpPint VARCHAR(40),
	veic_tpVeic VARCHAR(40),
	veic_espVeic VARCHAR(40),
	veic_VIN VARCHAR(40),
	veic_condVeic VARCHAR(40),
	veic_cMod VARCHAR(40),
	veic_cCorDENATRAN VARCHAR(40),
	veic_lota VARCHAR(40),
	veic_tpRest VARCHAR(40),
	comb_pGLP VARCHAR(16),
	comb_pGNn VARCHAR(16),
	comb_pGNi VARCHAR(16),
	comb_vPart VARCHAR(16),
	comb_CODIF VARCHAR(21),
	comb_qTemp VARCHAR(22),
	cide_qBCProd VARCHAR(22),
	cide_vAliqProd VARCHAR(22),
	cide_vCIDE VARCHAR(22),
	encerrante_nBico VARCHAR(16),
	encerrante_nBomba VARCHAR(16),
	encerrante_nTanque VARCHAR(16),
	encerrante_vEncIni VARCHAR(16),
	encerrante_vEncFin VARCHAR(16),
	icms_cst VARCHAR(3),
	icms_orig VARCHAR(1),
	icms_vbcfcpst VARCHAR(16),
	icms_pfcpst VARCHAR(16),
	icms_vfcpst VARCHAR(16),
	icms_pRedBCST VARCHAR(16),
	icms_pRedBC VARCHAR(16),
	icms_vbcfcpstRet VARCHAR(16),
	icms_pfcpstRet VARCHAR(16),
	icms_vfcpstRet VARCHAR(16),
	icms_pRedBCEfet VARCHAR(16),
	icms_vbcEfet VARCHAR(16),
	icms_picmsEfet VARCHAR(16),
	icms_vicmsEfet VARCHAR(16),
	icms_pbcOp VARCHAR(16),
	icms_ufst VARCHAR(2),
	icms_vBCSTDest VARCHAR(16),
	icms_vICMSSTDest VARCHAR(16),
	ipi_cnpjProd VARCHAR(14),
	ipi_cSelo VARCHAR(60),
	ipi_qSelo VARCHAR(12),
	ipi_qUnid DECIMAL(16,4),
	ipi_vUnid VARCHAR(16),
	issqn_vbc VARCHAR(16),
	issqn_vAliq VARCHAR(16),
	issqn_vissqn VARCHAR(16),
	issqn_cMunFG VARCHAR(7),
	issqn_vDeducao VARCHAR(16),
	issqn_vOutro VARCHAR(16),
	issqn_vDescIncond VARCHAR(16),
	issqn_vDescCond VARCHAR(16),
	issqn_vissRet VARCHAR(16),
	issqn_indISS VARCHAR(1),
	issqn_cServico VARCHAR(20),
	issqn_cMun VARCHAR(7),
	issqn_cPais VARCHAR(4),
	issqn_nProcesso VARCHAR(30),
	issqn_indIncentivo VARCHAR(1),
	pis_qBCProd DECIMAL(16,4),
	pisst_vBC VARCHAR(16),
	pisst_pPIS VARCHAR(16),
	pisst_qBCProd VARCHAR(16),
	pisst_vAliqProd VARCHAR(16),
	pisst_vPIS VARCHAR(16),
	cofins_qBCProd DECIMAL(16,4),
	cofinsst_vBC VARCHAR(16),
	cofinsst_pCOFINS VARCHAR(16),
	cofinsst_vAliqProd VARCHAR(16),
	cofinsst_qBCProd VARCHAR(16),
	cofinsst_vCOFINS VARCHAR(16)
)
GO

CREATE VIEW pkgnfe_Det AS SELECT
	NFsItem_ID AS Det_ID,
	NFsItemNFID AS NFID,
	NFsItemItem AS nItem,
	NFsItemDadosAdicionais AS infAdProd,
	NFsItemModelo AS prod_xProd,
	NFsItemNCM AS prod_NCM,
	NFsItemCEST AS prod_CEST,
	NFsItemIndEscala AS prod_indEscala,
	NFsItemCBenefiscal AS prod_cBenef,
	NFsItemCodCFOP AS prod_CFOP,
	NFsItemUnidade AS prod_uCom,
	NFsItemQuant AS prod_qCom,
	NFsItemValUnit AS prod_vUnCom,
	NFsItemTotalUnit AS prod_vProd,
	NFsItemEANTrib AS prod_cEANTrib,
	NFsItemUnidadeTrib AS prod_uTrib,
	NFsItemQuantTrib AS prod_qTrib,
	NFsItemValUnitTrib AS prod_vUnTrib,
	NFsItemFrete AS prod_vFrete,
	NFsItemSeguro AS prod_vSeg,
	NFsItemOD AS prod_vOutro,
	NFsItemIndTot AS prod_indTot,
	NFsItemNumPedido AS prod_xPed,
	NFsItemNumItemPedido AS prod_nItemPed,
	NFsItemNFCI AS prod_nFCI,
	NFsItemServico AS isServico,
	NFsItemVTotTrib AS vTotTrib,
	NFsItemPercDevolvido AS pDevol,
	NFsItemIpiDevolvido AS vIPIDevol,
	NFsItemCProdANVISA AS med_cProdANVISA,
	NFsItemMedXMotivoIsencao AS med_xMotivoIsencao,
	NFsItemMedVPMC AS med_vPMC,
	NFsItemCProdANP AS comb_cProdANP,
	NFsItemDescANP AS comb_descANP,
	NFsItemUFCons AS comb_UFCons,
	NFsItemModBCICMS AS icms_modBC,
	NFsItemBaseICMS AS icms_vbc,
	NFsItemAliqICMN AS icms_picms,
	NFsItemICMS AS icms_vicms,
	NFsItemModBCICMSST AS icms_modBCST,
	NFsItemAliqMVAST AS icms_pmvast,
	NFsItemBCICMSST AS icms_vbcst,
	NFsItemAliqICMSST AS icms_picmsst,
	NFsItemICMSSubTri AS icms_vicmsst,
	NFsItemVICMSDeson AS icms_vicmsDeson,
	NFsItemMotDesICMS AS icms_motDesICMS,
	NFsItemICMsOperacao AS icms_vicmsOp,
	NFsItemPercDiferimento AS icms_pDif,
	NFsItemICMSDiferido AS icms_vicmsDif,
	NFsItemVBCSTRet AS icms_vbcstRet,
	NFsItemPST AS icms_pst,
	NFsItemVICMSSubstituto AS icms_vicmsSubstituto,
	NFsItemVICMSSTRet AS icms_vicmsstRet,
	NFsItemVBCFCP AS icms_vbcfcp,
	NFsItemPFCPUF AS icms_pfcp,
	NFsItemVFCPUF AS icms_vfcp,
	NFsItemAliqSNCredito AS icms_pCredSN,
	NFsItemCredICMSSN AS icms_vCredICMSSN,
	NFsItemBaseII AS ii_vbc,
	NFsItemDespAduaneira AS ii_vDespAdu,
	NFsItemII AS ii_vii,
	NFsItemIOF AS ii_viof,
	NFsItemCEnq AS ipi_cEnq,
	NFsItemCSTIPI AS ipi_cst,
	NFsItemBaseIPI AS ipi_vbc,
	NFsItemAliqIPI AS ipi_pipi,
	NFsItemIPI AS ipi_vipi,
	NFsItemCodServico AS issqn_cListServ,
	NFsItemCSTPIS AS pis_CST,
	NFsItemBasePIS AS pis_vBC,
	NFsItemAliqPIS AS pis_pPIS,
	NFsItemPIS AS pis_vPIS,
	NFsItemVAliqPIS AS pis_vAliqProd,
	NFsItemCSTCOFINS AS cofins_CST,
	NFsItemBaseCOFINS AS cofins_vBC,
	NFsItemAliqCOFINS AS cofins_pCOFINS,
	NFsItemCOFINS AS cofins_vCOFINS,
	NFsItemVAliqCOFINS AS cofins_vAliqProd,
	NFsItemVBCUFDest AS vBCUFDest,
	NFsItemVBCFCPUFDest AS vBCFCPUFDest,
	NFsItemPFCPUFDest AS pFCPUFDest,
	NFsItemPICMSUFDest AS pICMSUFDest,
	NFsItemPICMSInter AS pICMSInter,
	NFsItemPICMSInterPart AS pICMSInterPart,
	NFsItemVFCPUFDest AS vFCPUFDest,
	NFsItemVICMSUFDest AS vICMSUFDest,
	NFsItemVICMSUFRemet AS vICMSUFRemet,
	prod_cProd,
	prod_cEAN,
	prod_CNPJFab,
	prod_EXTIPI,
	prod_vDesc,
	nRECOPI,
	veic_tpOp,
	veic_chassi,
	veic_cCor,
	veic_xCor,
	veic_pot,
	veic_cilin,
	veic_pesoL,
	veic_pesoB,
	veic_nSerie,
	veic_tpComb,
	veic_nMotor,
	veic_CMT,
	veic_dist,
	veic_anoMod,
	veic_anoFab,
	veic_tpPint,
	veic_tpVeic,
	veic_espVeic,
	veic_VIN,
	veic_condVeic,
	veic_cMod,
	veic_cCorDENATRAN,
	veic_lota,
	veic_tpRest,
	comb_pGLP,
	comb_pGNn,
	comb_pGNi,
	comb_vPart,
	comb_CODIF,
	comb_qTemp,
	cide_qBCProd,
	cide_vAliqProd,
	cide_vCIDE,
	encerrante_nBico,
	encerrante_nBomba,
	encerrante_nTanque,
	encerrante_vEncIni,
	encerrante_vEncFin,
	icms_cst,
	icms_orig,
	icms_vbcfcpst,
	icms_pfcpst,
	icms_vfcpst,
	icms_pRedBCST,
	icms_pRedBC,
	icms_vbcfcpstRet,
	icms_pfcpstRet,
	icms_vfcpstRet,
	icms_pRedBCEfet,
	icms_vbcEfet,
	icms_picmsEfet,
	icms_vicmsEfet,
	icms_pbcOp,
	icms_ufst,
	icms_vBCSTDest,
	icms_vICMSSTDest,
	ipi_cnpjProd,
	ipi_cSelo,
	ipi_qSelo,
	ipi_qUnid,
	ipi_vUnid,
	issqn_vbc,
	issqn_vAliq,
	issqn_vissqn,
	issqn_cMunFG,
	issqn_vDeducao,
	issqn_vOutro,
	issqn_vDescIncond,
	issqn_vDescCond,
	issqn_vissRet,
	issqn_indISS,
	issqn_cServico,
	issqn_cMun,
	issqn_cPais,
	issqn_nProcesso,
	issqn_indIncentivo,
	pis_qBCProd,
	pisst_vBC,
	pisst_pPIS,
	pisst_qBCProd,
	pisst_vAliqProd,
	pisst_vPIS,
	cofins_qBCProd,
	cofinsst_vBC,
	cofinsst_pCOFINS,
	cofinsst_vAliqProd,
	cofinsst_qBCProd,
	cofinsst_vCOFINS
FROM NFsItems
GO

-- Products (ERP): Principal joins the items to their model; EAN13 is its default barcode column.
CREATE TABLE Modelos (
	Modelo_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	ModNCMID INT,
	EAN13 VARCHAR(14)
)
GO

CREATE TABLE NCMs (
	NCM_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NCMCodExIPI VARCHAR(3)
)
GO

CREATE TABLE NFsItemsRastros (
	ProcessoID INT,
	ModeloID INT,
	NFIRNLote VARCHAR(20),
	NFIRQLote DECIMAL(11,3),
	NFIRDFab DATETIME,
	NFIRDVal DATETIME,
	NFIRCAgreg VARCHAR(20)
)
GO

CREATE TABLE NFsDIs (
	NFsDI_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NFDNFID INT,
	NFDNumDocumento VARCHAR(15),
	NFDDataDocumento DATETIME,
	NFDLocalDesembaraco VARCHAR(60),
	NFDUFDesembaraco VARCHAR(2),
	NFDDataDesembaraco DATETIME,
	NFDTpViaTransp VARCHAR(2),
	NFDVAFRMM DECIMAL(15,2),
	NFDTpIntermedio VARCHAR(1),
	NFDCNPJ VARCHAR(14),
	NFDUFTerceiro VARCHAR(2),
	NFDExportadorID VARCHAR(60)
)
GO

CREATE TABLE NFsDIsAdicaos (
	NFsDIsAdicao_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NFDANFsDIID INT
)
GO

CREATE TABLE NFsReferenciadas (
	NFsRefNFID INT,
	NFsRefNFReferenciadaID INT,
	NFsReferenciada VARCHAR(1),
	NFsRefChNfReferenciada VARCHAR(44)
)
GO

-- Installments of a nota (NFsDNFID) or of a CT-e (NFsDCTEID); Principal also takes the payment
-- group from them, the Manager reads them through pkgnfe_Dup and pkgnfe_DetPags.
CREATE TABLE NFsDuplicatas (
	NFsDNFID INT,
	NFsDCTEID INT,
	NFsDuplicata VARCHAR(60),
	NFsDVencimento DATETIME,
	NFsDValor DECIMAL(15,2),
	NFsDFormaPagto VARCHAR(2),
	NFsDCreCNPJ VARCHAR(14),
	NFsDCodBandeira VARCHAR(2),
	NFsDAutorizacao VARCHAR(20),
	NFsDTpIntegra INT,
	indPag VARCHAR(1)
)
GO

CREATE VIEW pkgnfe_Dup AS SELECT
	NFsDNFID AS NFID,
	NFsDuplicata AS nDup,
	NFsDVencimento AS dVenc,
	NFsDValor AS vDup
FROM NFsDuplicatas
GO

CREATE VIEW pkgnfe_DetPags AS SELECT
	NFsDNFID AS NFID,
	indPag,
	NFsDFormaPagto AS tPag,
	NFsDValor AS vPag,
	NFsDTpIntegra AS tpIntegra,
	NFsDCreCNPJ AS CNPJ,
	NFsDCodBandeira AS tBand,
	NFsDAutorizacao AS cAut
FROM NFsDuplicatas
GO

-- Accounts entries (ERP): Principal's installments when NFsDuplicatas is not used.
CREATE TABLE MovContas (
	MovConta_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MCProcessoID INT,
	MCDataVencimento DATETIME,
	MCValor DECIMAL(15,2),
	MCStatuID INT
)
GO

CREATE TABLE MovContasStatus (
	MovContasStatu_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MCSTitulo BIT
)
GO

-- NF-e parts only the Manager reads (no ERP table holds them).
CREATE TABLE pkgnfe_NVEs (
	DetID INT,
	NVE VARCHAR(6)
)
GO

CREATE TABLE pkgnfe_DIs (
	DetID INT,
	nDI VARCHAR(15),
	dDI VARCHAR(10),
	xLocDesemb VARCHAR(60),
	UFDesemb VARCHAR(2),
	dDesemb VARCHAR(10),
	tpViaTransp VARCHAR(2),
	vAFRMM VARCHAR(16),
	tpIntermedio VARCHAR(1),
	CNPJ VARCHAR(14),
	UFTerceiro VARCHAR(2),
	cExportador VARCHAR(60)
)
GO

CREATE TABLE pkgnfe_DetExportacaos (
	DetID INT,
	nDraw VARCHAR(11),
	nRE VARCHAR(12),
	chNFe VARCHAR(44),
	qExport VARCHAR(16)
)
GO

CREATE TABLE pkgnfe_Rastros (
	DetID INT,
	nLote VARCHAR(20),
	qLote VARCHAR(16),
	dFab VARCHAR(10),
	dVal VARCHAR(10),
	cAgreg VARCHAR(20)
)
GO

CREATE TABLE pkgnfe_Armas (
	DetID INT,
	tpArma VARCHAR(1),
	nSerie VARCHAR(60),
	nCano VARCHAR(60),
	descr VARCHAR(256)
)
GO

CREATE TABLE pkgnfe_AutXML (
	NFID INT,
	CPF_CNPJ VARCHAR(14)
)
GO

CREATE TABLE pkgnfe_NFRefs (
	NFID INT,
	tipo VARCHAR(1),
	refNFe VARCHAR(44),
	cUF VARCHAR(2),
	AAMM VARCHAR(4),
	CNPJ VARCHAR(14),
	mod VARCHAR(2),
	serie VARCHAR(3),
	nNF VARCHAR(9),
	IE VARCHAR(14),
	refCTe VARCHAR(44),
	nECF VARCHAR(3),
	nCOO VARCHAR(6)
)
GO

CREATE TABLE pkgnfe_Veiculos (
	NFID INT,
	tipo VARCHAR(1),
	UF VARCHAR(2),
	placa VARCHAR(7),
	RNTC VARCHAR(20)
)
GO

CREATE TABLE pkgnfe_Volumes (
	NFID INT,
	esp VARCHAR(60),
	marca VARCHAR(60),
	nVol VARCHAR(60),
	pesoB VARCHAR(16),
	pesoL VARCHAR(16),
	qVol VARCHAR(15)
)
GO

CREATE TABLE pkgnfe_InfAdics (
	NFID INT,
	Tipo VARCHAR(1),
	xCampo VARCHAR(20),
	xTexto VARCHAR(60)
)
GO

CREATE TABLE pkgnfe_ProcRefs (
	NFID INT,
	nProc VARCHAR(60),
	indProc VARCHAR(1)
)
GO

CREATE TABLE pkgnfe_ForDias (
	NFID INT,
	dia VARCHAR(2),
	qtde VARCHAR(16)
)
GO

CREATE TABLE pkgnfe_Deducs (
	NFID INT,
	xDed VARCHAR(60),
	vDed VARCHAR(16)
)
GO

-- Lotes sent to the SEFAZ (NFESLOTES to the Manager, NFesLotes to Principal): every column may be
-- left to its default (INSERT NFESLOTES DEFAULT VALUES).
CREATE TABLE NFesLotes (
	NFesLote_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NltSTATUS CHAR(1),
	NltnRec VARCHAR(15),
	NltdhRecbto DATETIME,
	NltCStat INT,
	NltTpAmb CHAR(1),
	NltXMotivo VARCHAR(255),
	NltTipo VARCHAR(6),
	NltStatuID INT,
	NltTpAmbienteID INT,
	NltcUF VARCHAR(2),
	NltdhProximaConsulta DATETIME
)
GO

-- The documents (nota, event, CT-e or MDF-e) of each lote.
CREATE TABLE LotesItems (
	LtiLOTEID INT,
	LtiNFID INT,
	LtiEVENTOID INT,
	LtiCTEID INT,
	LtiMDFEID INT
)
GO

-- Events of notas, CT-e and MDF-e (NFESEVENTOS); the Manager also reads and marks them through Eventos.
CREATE TABLE NFesEventos (
	NFesEvento_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NENFID INT,
	NECTeID INT,
	NEMDFeID INT,
	NENFesLoteID INT,
	NETipoEvento VARCHAR(6),
	NENumSeqEvento INT,
	NEDataEvento DATETIME,
	NExJustificativa VARCHAR(1000),
	NExCorrecao VARCHAR(1000),
	NEStatusEnvio CHAR(1),
	NEStatus INT,
	NEProtocolo VARCHAR(15),
	NEDataRecebimento DATETIME,
	NEGrupoAlterado VARCHAR(20),
	NECampoAlterado VARCHAR(20),
	NEValorAlterado VARCHAR(500)
)
GO

CREATE VIEW Eventos AS SELECT
	NFesEvento_ID AS EVENTO_ID,
	NENFID AS NFID,
	NECTeID AS CTeID,
	NETipoEvento AS cEvento,
	NENumSeqEvento AS nSeqEvento,
	NEDataEvento AS dhEvento,
	NExJustificativa AS motivo,
	NEStatusEnvio AS STATUS,
	NEStatus AS cStat,
	NEGrupoAlterado AS grupoAlterado,
	NECampoAlterado AS campoAlterado,
	NEValorAlterado AS valorAlterado
FROM NFesEventos
GO

-- Cartas de correção of the older ERP layout, read by Principal when NFesEventos has none.
CREATE TABLE NFesCartasCorrecaos (
	NCCNFID INT,
	NCCNFesLoteID INT,
	NCCDataEvento DATETIME,
	NCCxCorrecao VARCHAR(1000),
	NCCxJustificativa VARCHAR(255),
	NCCNumSeqEvento INT,
	NCCDataRecebimento DATETIME,
	NCCProtocolo VARCHAR(15),
	NCCStatus INT
)
GO

-- What happened to each nota at the SEFAZ (Principal only inserts). Without the optional column
-- NFesOcorrencia, in which anotaOcorrencias keeps its observation when the column exists.
CREATE TABLE NFesOcorrencias (
	NFONFID INT,
	NFONFesLoteID INT,
	NFOchNFe VARCHAR(44),
	NFOStatuID INT,
	NFOData DATETIME,
	UltAtual DATETIME,
	UltUsuID INT,
	NFOTipoEvento VARCHAR(6),
	NFONumSeqEvento INT,
	NFOProtocolo VARCHAR(15)
)
GO

-- Ranges of numbers to inutilizar (NFESINUTILIZACAOS).
CREATE TABLE NFesInutilizacaos (
	NFesInutilizacao_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	NINTAno SMALLINT,
	NINTModeloNF VARCHAR(2),
	NINTSerieNF VARCHAR(3),
	NINTNumeroInicial INT,
	NINTNumeroFinal INT,
	NINTJustificativa VARCHAR(255),
	NINTStatus CHAR(1),
	NINTnProt VARCHAR(15),
	NINTdhRecbto DATETIME,
	NINTCStat INT,
	NINTStatuID INT
)
GO

-- ERP lookup of codes: the SEFAZ status codes (cStat) are Dados of a DadosTipo whose name holds "nfe".
CREATE TABLE DadosTipos (
	DadosTipo_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	DadosTipo VARCHAR(100)
)
GO

CREATE TABLE Dados (
	Dado_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	DadDadosTipoID INT,
	DadCodigo VARCHAR(10),
	Dado VARCHAR(255)
)
GO

CREATE TABLE Empresas (
	Empresa_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	EmpCGC VARCHAR(18),
	EmpIE VARCHAR(14),
	EmpIM VARCHAR(15),
	EmpRazSocial VARCHAR(60),
	EmpTipoLogradouro VARCHAR(20),
	EmpLogradouro VARCHAR(60),
	EmpNumero VARCHAR(60),
	EmpBairro VARCHAR(60),
	EmpCidade VARCHAR(60),
	EmpUF VARCHAR(2),
	EmpCep VARCHAR(9),
	EmpCidadeID INT
)
GO

CREATE TABLE Cidades (
	Cidade_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	CidCodigoIBGE VARCHAR(7)
)
GO

-- Branches (ERP): the emitter's settings. The passwords are stored as CONVERT(VARCHAR, <encrypted bytes>).
CREATE TABLE Filials (
	Filial_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	FiEmpresaID INT,
	FiUF VARCHAR(2),
	FiUFSefaz VARCHAR(10),
	FiNFeSiglaAutorizador VARCHAR(10),
	FiNFeTpEmissao VARCHAR(1),
	FiNFeTpImpressao VARCHAR(1),
	FiNFeCodRegimeTributario VARCHAR(1),
	FiNFeTpAmbienteID INT,
	FiNFeEntradaContingencia DATETIME,
	FiNFeMotivoContingencia VARCHAR(256),
	FiArqCertDigitalEmpresa VARCHAR(255),
	FiArqCertDigitalSefaz VARCHAR(255),
	FiPathToGravarArqXml VARCHAR(255),
	FiPathArqXmlRetorno VARCHAR(255),
	FiPwdCertDigitalEmpresa VARCHAR(512),
	FiProxyHost VARCHAR(255),
	FiProxyPorta DECIMAL(5,0),
	FiProxyUser VARCHAR(100),
	FiProxyPwd VARCHAR(512)
)
GO

-- ERP users; dbo.GetCurrentUserID() is the Usuario_ID whose UsLogin is the session's login.
CREATE TABLE Usuarios (
	Usuario_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	UsFilialID INT,
	UsLogin VARCHAR(128)
)
GO

-- Optional service URLs per SEFAZ (NFesDadosServico holds the ordinal of nfs.Servico).
CREATE TABLE NFesDadosServicos (
	NFesDadosServico SMALLINT,
	NDSSefaz VARCHAR(10),
	NDSRUrlProducao VARCHAR(255),
	NDSRUrlHomologacao VARCHAR(255),
	NDSRUrlNameSpace VARCHAR(255),
	NDSRUrlSoapAction VARCHAR(255)
)
GO

-- CNPJ/CPF allowed to download the XML (AutorizacaoXMLs to the Manager, AutorizacaoXmls to Principal).
CREATE TABLE AutorizacaoXmls (
	AutorizacaoXml VARCHAR(14),
	AutXFilialID INT,
	AutXAtivo BIT
)
GO

-- Files Principal keeps in the database (optional).
CREATE TABLE Arquivos (
	Arquivo_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	Arquivo VARCHAR(255),
	ArqNFID INT,
	ArqVersao VARCHAR(14),
	ArqConteudo VARBINARY(MAX)
)
GO

-- CT-e (CTES). The last five columns are read only by the CT-e event join of factory/cte/EventosFactory.
CREATE TABLE CTes (
	CTE_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	CTESTATUS CHAR(1),
	CTenProt VARCHAR(15),
	CTedhRecbto DATETIME,
	CTecStat INT,
	CTedigVal VARCHAR(28),
	CTechCTe VARCHAR(44),
	CTecfop VARCHAR(60),
	CTenatOp VARCHAR(60),
	CTemod VARCHAR(60),
	CTeserie VARCHAR(60),
	CTenct VARCHAR(60),
	CTedhEmi DATETIME,
	CTetpImp VARCHAR(60),
	CTetpEmis VARCHAR(60),
	CTetpCTe VARCHAR(60),
	CTeIndGlobalizado BIT,
	CTecMunEnv VARCHAR(60),
	CTexMunEnv VARCHAR(60),
	CTeufEnv VARCHAR(60),
	CTemodal VARCHAR(60),
	CTetpServ VARCHAR(60),
	CTecMunIni VARCHAR(60),
	CTexMunIni VARCHAR(60),
	CTeufIni VARCHAR(60),
	CTecMunFim VARCHAR(60),
	CTexMunFim VARCHAR(60),
	CTeufFim VARCHAR(60),
	CTeretira VARCHAR(60),
	CTexDetRetira VARCHAR(160),
	CTeindIEToma VARCHAR(60),
	CTetoma VARCHAR(60),
	CTeDhCont VARCHAR(25),
	CTeXJust VARCHAR(256),
	CTet4cnpjcpf VARCHAR(60),
	CTeT4ie VARCHAR(60),
	CTeT4xNome VARCHAR(60),
	CTeT4xFant VARCHAR(60),
	CTeT4fone VARCHAR(60),
	CTeT4xLgr VARCHAR(60),
	CTeT4nro VARCHAR(60),
	CTeT4xCpl VARCHAR(60),
	CTeT4xBairro VARCHAR(60),
	CTeT4cMun VARCHAR(60),
	CTeT4xMun VARCHAR(60),
	CTeT4uf VARCHAR(60),
	CTeT4cep VARCHAR(60),
	CTeT4cPais VARCHAR(60),
	CTeT4xPais VARCHAR(60),
	CTeT4email VARCHAR(60),
	CTexCaracAd VARCHAR(15),
	CTexCaracSer VARCHAR(30),
	CTeFuncEmiss VARCHAR(60),
	CTeOrigCalc VARCHAR(60),
	CTeDestCalc VARCHAR(60),
	CTexObs VARCHAR(2000),
	CTexOrig VARCHAR(60),
	CTexDest VARCHAR(60),
	CTexRota VARCHAR(60),
	CTexPass VARCHAR(60),
	CTetpPer VARCHAR(60),
	CTetpHor VARCHAR(60),
	CTedtProg DATETIME,
	CTedtIni DATETIME,
	CTedtFim DATETIME,
	CTeEmitcnpj VARCHAR(60),
	CTeemitie VARCHAR(60),
	CTeemitiest VARCHAR(60),
	CTeEmitRazSocial VARCHAR(60),
	CTeEmitFantasia VARCHAR(60),
	CTeEmitLogradouro VARCHAR(60),
	CTeEmitNumero VARCHAR(60),
	CTeEmitComplemento VARCHAR(60),
	CTeEmitBairro VARCHAR(60),
	CTeEmitCodIBGECidade VARCHAR(60),
	CTeEmitCidade VARCHAR(60),
	CTeEmitUF VARCHAR(60),
	CTeEmitCep VARCHAR(60),
	CTeEmitTelefone VARCHAR(60),
	CTeRemCNPJCPF VARCHAR(60),
	CTeRemIE VARCHAR(60),
	CTeRemRazSocial VARCHAR(60),
	CTeRemFantasia VARCHAR(60),
	CTeRemTelefone VARCHAR(60),
	CTeRemEmail VARCHAR(60),
	CTeRemLogradouro VARCHAR(60),
	CTeRemNumero VARCHAR(60),
	CTeRemComplemento VARCHAR(60),
	CTeRemBairro VARCHAR(60),
	CTeRemCodIBGECidade VARCHAR(60),
	CTeRemCidade VARCHAR(60),
	CTeRemUF VARCHAR(60),
	CTeRemCep VARCHAR(60),
	CTeRemCPais VARCHAR(60),
	CTeRemPais VARCHAR(60),
	CTeExpedCNPJCPF VARCHAR(60),
	CTeExpedIE VARCHAR(60),
	CTeExpedRazSocial VARCHAR(60),
	CTeExpedTelefone VARCHAR(60),
	CTeExpedEmail VARCHAR(60),
	CTeExpedLogradouro VARCHAR(60),
	CTeExpedNumero VARCHAR(60),
	CTeExpedComplemento VARCHAR(60),
	CTeExpedBairro VARCHAR(60),
	CTeExpedCodIBGECidade VARCHAR(60),
	CTeExpedCidade VARCHAR(60),
	CTeExpedUF VARCHAR(60),
	CTeExpedCep VARCHAR(60),
	CTeExpedCPais VARCHAR(60),
	CTeExpedPais VARCHAR(60),
	CTeRecebCNPJCPF VARCHAR(60),
	CTeRecebIE VARCHAR(60),
	CTeRecebRazSocial VARCHAR(60),
	CTeRecebTelefone VARCHAR(60),
	CTeRecebEmail VARCHAR(60),
	CTeRecebLogradouro VARCHAR(60),
	CTeRecebNumero VARCHAR(60),
	CTeRecebComplemento VARCHAR(60),
	CTeRecebBairro VARCHAR(60),
	CTeRecebCodIBGECidade VARCHAR(60),
	CTeRecebCidade VARCHAR(60),
	CTeRecebUF VARCHAR(60),
	CTeRecebCep VARCHAR(60),
	CTeRecebCPais VARCHAR(60),
	CTeRecebPais VARCHAR(60),
	CTeDestCNPJCPF VARCHAR(60),
	CTeDestIE VARCHAR(60),
	CTeDestRazSocial VARCHAR(60),
	CTeDestTelefone VARCHAR(60),
	CTeDestCodSuframa VARCHAR(60),
	CTeDestEmail VARCHAR(60),
	CTeDestLogradouro VARCHAR(60),
	CTeDestNumero VARCHAR(60),
	CTeDestComplemento VARCHAR(60),
	CTeDestBairro VARCHAR(60),
	CTeDestCodIBGECidade VARCHAR(60),
	CTeDestCidade VARCHAR(60),
	CTeDestUF VARCHAR(60),
	CTeDestCep VARCHAR(60),
	CTeDestCPais VARCHAR(60),
	CTeDestPais VARCHAR(60),
	CTevTPrest VARCHAR(60),
	CTevRec VARCHAR(60),
	CTevTotTrib VARCHAR(60),
	CTeInfAdFisco VARCHAR(2000),
	CTeCST VARCHAR(60),
	CTeIndSN BIT,
	CTevBC VARCHAR(60),
	CTepICMS VARCHAR(60),
	CTevICMS VARCHAR(60),
	CTepRedBC VARCHAR(60),
	CTevBCSTRet VARCHAR(60),
	CTepICMSSTRet VARCHAR(60),
	CTevICMSSTRet VARCHAR(60),
	CTevCred VARCHAR(60),
	CTepRedBCOutraUF VARCHAR(60),
	CTevBCOutraUF VARCHAR(60),
	CTepICMSOutraUF VARCHAR(60),
	CTevICMSOutraUF VARCHAR(60),
	CTeVBCUFFim VARCHAR(60),
	CTePFCPUFFim VARCHAR(60),
	CTePICMSUFFim VARCHAR(60),
	CTePICMSInter VARCHAR(60),
	CTeVFCPUFFim VARCHAR(60),
	CTeVICMSUFFim VARCHAR(60),
	CTeVICMSUFIni VARCHAR(60),
	CTevCarga VARCHAR(60),
	CTeproPred VARCHAR(60),
	CTexOutCat VARCHAR(60),
	CTeVCargaAverb VARCHAR(60),
	CTeRNTRC VARCHAR(60),
	CTeNFat VARCHAR(60),
	CTeFatVOrig VARCHAR(60),
	CTeFatVDesc VARCHAR(60),
	CTeFatVLiq VARCHAR(60),
	CTeChCteSub VARCHAR(60),
	CTeRefCteAnu VARCHAR(60),
	CTeIndAlteraToma VARCHAR(60),
	CTeRefNFe VARCHAR(60),
	CTeRefCte VARCHAR(60),
	CTeInfGlobalXObs VARCHAR(256),
	CTeCompChCTe VARCHAR(60),
	CTeAnuChCTe VARCHAR(60),
	CTeAnuDEmi DATETIME,
	tpAmb VARCHAR(1),
	cUF VARCHAR(2)
)
GO

CREATE TABLE CTesComponentes (
	CTesCompCTeID INT,
	CTesCompxNome VARCHAR(15),
	CTesCompvComp VARCHAR(16)
)
GO

CREATE TABLE CTesMultiModals (
	CTesMMCTeID INT,
	CTesMMChCTe VARCHAR(44)
)
GO

CREATE TABLE CTesNFs (
	CTesNF_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	CTeNFCTeID INT,
	CTeNFChave VARCHAR(44),
	CTePIN VARCHAR(9),
	CTeNFdPrev DATETIME
)
GO

CREATE TABLE CTesCargasQuantidades (
	CTesCQCTeID INT,
	CTesCQCUnid VARCHAR(2),
	CTesCQTpMed VARCHAR(20),
	CTesCQQCarga VARCHAR(16)
)
GO

CREATE TABLE CTesObsContrFiscos (
	CTesObCTeID INT,
	CTesObTipo INT,
	CTesObXCampo VARCHAR(20),
	CTesObXTexto VARCHAR(160)
)
GO

CREATE TABLE CTesPassagems (
	CTesPCTeID INT,
	CTesPassagem VARCHAR(15)
)
GO

CREATE TABLE CTesOccs (
	CTeOCCCTeID INT,
	CTeOCC VARCHAR(6),
	CTeOCCserie VARCHAR(3),
	CTeOCCdEmi DATETIME,
	CTeOCCCNPJ VARCHAR(14),
	CTeOCCcInt VARCHAR(10),
	CTeOCCIE VARCHAR(14),
	CTeOCCUF VARCHAR(2),
	CTeOCCTelefone VARCHAR(14)
)
GO

-- Transport units, cargo units and seals shared by CT-e (by CTesNF_ID) and MDF-e (by MDFesDoc_ID).
CREATE TABLE DFesUnidadesTransportes (
	DFesUnidadesTransporte_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	DFesUTCTesNFID INT,
	DFesUTMDFesDocID INT,
	DFesUTTpUnidTransp VARCHAR(1),
	DFesUTIdUnidTransp VARCHAR(20),
	DFesUTQtdRat VARCHAR(6)
)
GO

CREATE TABLE DFesUnidadesCargas (
	DFesUnidadesCarga_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	DFesUCCTEsNFID INT,
	DFesUCUnidadesTransporteID INT,
	DFesUCTipo VARCHAR(1),
	DFesUCIdUnidCarga VARCHAR(20),
	DFesUCQtdRat VARCHAR(6)
)
GO

CREATE TABLE DFesLacres (
	DFesLUnidadesTransporteID INT,
	DFesLUnidadesCargaID INT,
	DFesLMDFeID INT,
	DFesLacre VARCHAR(20)
)
GO

-- MDF-e (MDFES); MDFeCMDF receives the 44-digit key once authorised.
CREATE TABLE MDFes (
	MDFe_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MDFeSTATUS CHAR(1),
	MDFenProt VARCHAR(15),
	MDFedhRecbto DATETIME,
	MDFeCStat INT,
	MDFedigVal VARCHAR(28),
	MDFeCMDF VARCHAR(44),
	MDFeXMotivo VARCHAR(255),
	MDFeXSolic VARCHAR(60),
	MDFeTpEmit VARCHAR(60),
	MDFeTpTransp VARCHAR(60),
	MDFeMod VARCHAR(60),
	MDFeSerie VARCHAR(60),
	MDFeNMDF VARCHAR(60),
	MDFeModal VARCHAR(60),
	MDFeDhEmi DATETIME,
	MDFeTpEmis VARCHAR(60),
	MDFeUFIni VARCHAR(60),
	MDFeUFFim VARCHAR(60),
	MDFeDhIniViagem DATETIME,
	MDFeIndCanalVerde VARCHAR(60),
	MDFeIndCarregaPosterior VARCHAR(60),
	MDFeEmit_CnpjCpf VARCHAR(60),
	MDFeEmit_Ie VARCHAR(60),
	MDFeEmit_XNome VARCHAR(60),
	MDFeEmit_XFant VARCHAR(60),
	MDFeEmit_XLgr VARCHAR(60),
	MDFeEmit_Nro VARCHAR(60),
	MDFeEmit_XCpl VARCHAR(60),
	MDFeEmit_XBairro VARCHAR(60),
	MDFeEmit_CMun VARCHAR(60),
	MDFeEmit_XMun VARCHAR(60),
	MDFeEmit_UF VARCHAR(60),
	MDFeEmit_CEP VARCHAR(60),
	MDFeEmit_Fone VARCHAR(60),
	MDFeEmit_Email VARCHAR(60),
	MDFeCodAgPorto VARCHAR(60),
	MDFeRNTRC VARCHAR(60),
	MDFeCategCombVeic VARCHAR(60),
	MDFeTpCarga VARCHAR(60),
	MDFeXProd VARCHAR(120),
	MDFeCEAN VARCHAR(60),
	MDFeNCM VARCHAR(60),
	MDFeCarrega_CEP VARCHAR(60),
	MDFeCarrega_Latitude VARCHAR(60),
	MDFeCarrega_Longitude VARCHAR(60),
	MDFeDescarrega_CEP VARCHAR(60),
	MDFeDescarrega_Latitude VARCHAR(60),
	MDFeDescarrega_Longitude VARCHAR(60),
	MDFeQCTe VARCHAR(60),
	MDFeQNFe VARCHAR(60),
	MDFeQMDFe VARCHAR(60),
	MDFeVCarga VARCHAR(60),
	MDFeCUnid VARCHAR(60),
	MDFeQCarga VARCHAR(60),
	MDFeInfAdFisco VARCHAR(2000),
	MDFeInfCpl VARCHAR(5000)
)
GO

CREATE TABLE MDFesMunCargas (
	MDFeMCMDFEID INT,
	Ordem INT,
	MDFeMCCMun VARCHAR(7),
	MDFeMCXMun VARCHAR(60),
	MDFeMCXUF VARCHAR(2)
)
GO

CREATE TABLE MDFesMunDescargas (
	MDFesMunDescarga_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MDFeMDMDFEID INT,
	MDFeMDCMun VARCHAR(7),
	MDFeMDXMun VARCHAR(60)
)
GO

CREATE TABLE MDFesDocs (
	MDFesDoc_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MDFeDMDFeSMunDescargaID INT,
	MDFeDTpDoc INT,
	MDFeDChave VARCHAR(44),
	MDFeDSegCodBarra VARCHAR(36),
	MDFeDIndReentrega VARCHAR(1),
	MDFeDQtdTotal VARCHAR(16),
	MDFeDQtdParcial VARCHAR(16)
)
GO

CREATE TABLE MDFesSeguros (
	MDFesSeguro_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MDFeSMDFeID INT,
	MDFeSRespSeg VARCHAR(1),
	MDFeSRespCnpj_Cpf VARCHAR(14),
	MDFesXSeg VARCHAR(30),
	MDFeSSegCNPJ VARCHAR(14),
	MDFesNApol VARCHAR(20)
)
GO

CREATE TABLE MDFesAverbacaos (
	MDFeAMDFesSeguroID INT,
	MDFeANAver VARCHAR(40)
)
GO

CREATE TABLE MDFesValePedDispositivos (
	MDFeVPDMDFeID INT,
	MDFeVPDCNPJForn VARCHAR(14),
	MDFeVPDCNPJCPFPg VARCHAR(14),
	MDFeVPDNCompra VARCHAR(20),
	MDFeVPDVValePed VARCHAR(16),
	MDFeVPDTpValePed VARCHAR(2)
)
GO

CREATE TABLE MDFesIOTs (
	MDFeIOMDFeID INT,
	MDFesIOT VARCHAR(20),
	MDFeIOCNPJCPF VARCHAR(14)
)
GO

CREATE TABLE MDFesContratantes (
	MDFeCOMDFeID INT,
	MDFesContratante VARCHAR(60),
	MDFeCOIDCNPJCPF VARCHAR(14)
)
GO

CREATE TABLE MDFesVeiculos (
	MDFesVeiculo_ID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	MDFeVMDFeID INT,
	MDFeVTipo INT,
	MDFeVPlaca VARCHAR(7),
	MDFeVRENAVAM VARCHAR(11),
	MDFeVTara VARCHAR(6),
	MDFeVCapKG VARCHAR(6),
	MDFeVCapM3 VARCHAR(3),
	MDFeVTpCar VARCHAR(2),
	MDFeVUF VARCHAR(2),
	MDFeVCNPJCPF VARCHAR(14),
	MDFeVTpProp VARCHAR(1),
	MDFeVRNTRC VARCHAR(8),
	MDFeVXNome VARCHAR(60),
	MDFeVIE VARCHAR(14),
	MDFeVUFIE VARCHAR(2),
	MDFeVTpRod VARCHAR(2)
)
GO

CREATE TABLE MDFesCondutors (
	MDFeCMDFesVeiculoID INT,
	MDFesCondutor VARCHAR(60),
	MDFeCCPF VARCHAR(11)
)
GO
