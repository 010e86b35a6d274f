package com.obsator.pivot.olap.gui;

import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapRowAdapter;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.WrapperCellRendererPane;
import com.obsator.table.span.CellSpan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Renderiza celulas de um summary.
 * Eh acoplado ao {@link com.obsator.pivot.PivotTable PivotTable}.
 * Isso eh para facilitar a captura dos eventos de mouse.
 */
class PivotCellRenderer extends WrapperCellRendererPane
{
	private Component mainComponent;

	/** O icone de spacer do elemento. */
	private BackgroundLabel spacerLabel;

	/** O componente de expansao do elemento. */
	private BackgroundLabel expanderLabel;

	/**
	 * -1 means no cell is hovered.
	 */
	private int hoveredColumn = -1;
	private int hoveredRow = -1;

	/** Indica se esta bem em cima do expander. */
	private boolean expanderHovered;

	/** Indica se esta bem em cima do componente principal. */
	private boolean mainHovered;

	/** Indica se esta bem em cima do spacer. */
	private boolean spacerHovered;

	/** Indica se a celula esta em hover. */
	private boolean cellHovered;

	private Color hoverColor;

	/** O cursor que aponta a mao. */
	private Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	/** A borda original do componente principal. */
	private Border originalBorder;

	/** Indica se o expander eh exibido para expansao. */
	private boolean showExpander;

	/** Indica se o expander eh para indentacao. */
	private boolean showIndent;

	/** O icone de expander. */
	private ColoredIcon expanderIcon;

	/** O icone de spacer. */
	private ColoredIcon spacerIcon;

	/** A fonte quando o mouse esta em hover sobre o conteudo do elemento. */
	private Font hoverFont;

	/** A fonte a partir da qual hoverFont foi derivada. */
	private Font hoverFontBase;

	public PivotCellRenderer()
	{
		super(false);
		EvaluationVersion.startEvaluation();
		initIcons();
	}

	protected TriangleIcon createExpanderIcon()
	{
		return new TriangleIcon(10);
	}

	protected ColoredIcon createSpacerIcon()
	{
		return new BevelIcon(BevelIcon.STYLE_RAISED, true, true, 10);
	}

	private void initIcons()
	{
		expanderIcon = createExpanderIcon();
		spacerIcon = createSpacerIcon();
	}

	private BackgroundLabel getExpanderLabel()
	{
		if(expanderLabel == null)
		{
			expanderLabel = new BackgroundLabel();
			expanderLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			expanderLabel.setIcon(expanderIcon);
		}
		return expanderLabel;
	}

	private Rectangle getIconBounds(Component comp)
	{
		Rectangle bounds = comp.getBounds();

		Icon icon = null;
		LookAndFeel laf = null;
		Component labelComp = null;
		int gap = 0;
		if(comp instanceof JLabel)
		{
			JLabel label = (JLabel)comp;
			icon = label.getIcon();
			gap = label.getIconTextGap();
		}
		else if(comp instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton)comp;
			icon = button.getIcon();
		}

		// Desconta a area do icone e do espaco entre icone e texto.
		if(icon != null)
		{
			// With a 16-pixel icon and a 4-pixel gap, the bounds shift right by 20 and narrow by
			// 20.
			int offset = gap + icon.getIconWidth();
			bounds.x += offset;
			bounds.width -= offset;
		}
		return bounds;
	}

	private BackgroundLabel getSpacerLabel()
	{
		if(spacerLabel == null)
		{
			spacerLabel = new BackgroundLabel();
			// The single space gives the label text, so its preferred width covers the icon, the
			// icon gap and one space.
			spacerLabel.setText(" ");

			ColoredIcon icon = spacerIcon;
			spacerLabel.setIcon(icon);
		}
		return spacerLabel;
	}

	/**
	 * Retorna o componente principal desta renderizacao.
	 *
	 * @return Um componente.
	 */
	public Component getMainComponent()
	{
		return mainComponent;
	}

	/**
	 * Retorna o tamanho preferido deste componente, que eh o tamanho preferido do
	 * componente principal acrescido da largura preferida do spacer.
	 *
	 * @return Um objeto {@link Dimension}.
	 */
	public Dimension getPreferredSize()
	{
		Dimension dim = mainComponent.getPreferredSize();
		Dimension spacerDim = getSpacerLabel().getPreferredSize();

		// The spacer width is always counted, even when the cell is not hovered, so column sizing
		// leaves room for the spacer that appears on hover.
		return new Dimension(dim.width + spacerDim.width, dim.height);
	}

	public Component renderCell(OlapAssistant summary, JTable table, Object value,
								boolean isSelected, boolean hasFocus,
								int row, int column, TableCellRenderer render)
	{
		// One renderer paints every cell, so the children of the previous cell are dropped. The
		// expander and spacer are added again only when this cell needs them.
		removeAll();

		// Gera o componente principal e o coloca no centro da celula.
		mainComponent = render.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		final Component effectiveComp = getMainComponent(mainComponent);

		// Configura o estilo da celula
		configureCellStyle(summary, effectiveComp, table, row, column);

		// Adiciona o expander, caso haja componente para expandir.
		if(showExpander || showIndent)
		{
			// These flags are set by configureCellStyle for this cell. When it returns early for
			// lack of an adapter or path, they are left cleared.
			Component comp = getExpanderLabel().getTableCellRendererComponent(table, " ", isSelected, hasFocus, row, column);
			getExpanderLabel().setBorder(null);
			add(getExpanderLabel());
		}

		// Exibe o spacer na celula em hover.
		cellHovered = row == hoveredRow && column == hoveredColumn;
		// setBounds reads cellHovered to decide whether to reserve room for the spacer, so it must
		// be set before layout.
		if(cellHovered)
		{
			Component comp = getSpacerLabel().getTableCellRendererComponent(table, " ", isSelected, hasFocus, row, column);
			getSpacerLabel().setBorder(null);
			add(getSpacerLabel());
		}

		// Coloca o componente na celula.
		if(effectiveComp instanceof JComponent)
		{
			JComponent p = (JComponent)effectiveComp;
			// The border is taken off the main component so that paint can draw it around the
			// whole cell, including the expander and spacer.
			originalBorder = p.getBorder();
			p.setBorder(null);
		}
		add(mainComponent);

		return this;
	}

	/**
	 * Encaminha o evento de clique ao assistente, que expande ou recolhe a linha.
	 *
	 * @param summary O assistente.
	 * @param p Um evento de mouse.
	 * @param table A tabela.
	 * @param expand Indica se o clique foi sobre o expander.
	 */
	private void forwardMouseEvent(OlapAssistant summary, MouseEvent p, PivotTable table, boolean expand)
	{
		summary.drillRow(p, table, expand);
	}

	/**
	 * Trata o evento de mouse recebido pela tabela, atualizando o estado de hover
	 * e tratando os cliques sobre a celula.
	 *
	 * @param e Um evento de mouse.
	 */
	public void handleMouseEvent(MouseEvent e, PivotTable table, OlapAssistant summary, boolean consumed)
	{
		if(e.getID() == MouseEvent.MOUSE_ENTERED)
		{
			updateHoverState(e, table);
		}

		// A consumed event of any kind, and MOUSE_EXITED, falls to the last branch, which sets the
		// hovered cell to -1/-1 and repaints the cell that lost it.
		if(!consumed && (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_ENTERED))
		{
			updateHoverState(e, table);
		}
		else if(!consumed && e.getID() != MouseEvent.MOUSE_EXITED)
		{
			// Verifica se foi realizado um clique no botao de expansao.
			if(e.getID() == MouseEvent.MOUSE_CLICKED)
			{
				if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
				{
					if(SwingUtilities.isLeftMouseButton(e) &&
					   e.getClickCount() == 1)
					{
						// The main component is tested before the expander, so the main component
						// wins where the two areas overlap.
						if(isOverMainComponent(e, table))
						{
							forwardMouseEvent(summary, e, table, false);
							// After the drill, a synthetic move is posted so that hover is
							// recomputed against the rows as they now stand.
							dispatchClickLater(e, table);
						}
						else if(isOverExpander(e, table))
						{
							forwardMouseEvent(summary, e, table, true);
							dispatchClickLater(e, table);
						}
						else if(isOverSpacer(e, table))
						{
							summary.handleClick(e);
						}
					}
				}
			}
		}
		else
		{
			// Limpa o hover e repinta a celula que o perdeu.
			repaintCells(hoveredRow, -1, hoveredColumn, -1, table);
		}
	}

	/**
	 * Verifica se o evento foi sobre o expander.
	 *
	 * @param e
	 * @param table
	 * @return Retorna <b>true</b> caso seja sobre o expander.
	 */
	private boolean isOverExpander(MouseEvent e, PivotTable table)
	{
		if(!showExpander)
		{
			return false;
		}

		final Point p = e.getPoint();
		final int row = table.rowAtPoint(p);
		final int column = table.columnAtPoint(p);

		// Se o evento aconteceu fora da area da tabela.
		if(row == -1 || column == -1)
		{
			return false;
		}

		// Pega a area daquela coluna/row
		Rectangle rect = table.getCellRect(row, column, false);

		// Converte para coordenada relativa a celula.
		p.x -= rect.x;
		p.y -= rect.y;

		// Se nao for no lugar do expander.
		if(p.x <= 4 || p.x >= getExpanderLabel().getPreferredSize().width)
		{
			return false;
		}

		return true;
	}

	/**
	 * Verifica se o cursor do mouse esta sobre o spacer da celula.
	 *
	 * @param e
	 * @param table
	 * @return Retorna <b>true</b> caso o mouse esteja sobre o spacer.
	 */
	private boolean isOverSpacer(MouseEvent e, PivotTable table)
	{
		final Point p = e.getPoint();
		final int row = table.rowAtPoint(p);
		final int column = table.columnAtPoint(p);

		// Se o evento aconteceu fora da area da tabela.
		if(row == -1 || column == -1)
		{
			return false;
		}

		// Pega a area daquela coluna/row
		Rectangle rect = table.getCellRect(row, column, false);

		// Converte para coordenada relativa a celula.
		p.y -= rect.y;

		// Pega o rect respectivo a celula.
		rect = table.getSpanDrawer().getCellRect(row, column, false);
		// x is measured from the spanned cell's origin, the same origin the renderer is laid out
		// from. y still comes from the plain cell rect.
		p.x -= rect.x;

		// The spacer bounds are those set by the last setBounds call, relative to this renderer.
		return getSpacerLabel().getBounds().contains(p);
	}

	/**
	 * Verifica se o cursor do mouse esta sobre o conteudo do componente principal da celula.
	 *
	 * @param e
	 * @param table
	 * @return Retorna <b>true</b> caso o mouse esteja sobre o conteudo do componente principal.
	 */
	private boolean isOverMainComponent(MouseEvent e, PivotTable table)
	{
		final Point p = e.getPoint();
		final int row = table.rowAtPoint(p);
		final int column = table.columnAtPoint(p);

		// Se o evento aconteceu fora da area da tabela.
		if(row == -1 || column == -1 || mainComponent == null)
		{
			return false;
		}

		// Gera um bound correspondente ao "texto" no componente.
		final Rectangle rect = getIconBounds(getMainComponent(mainComponent));

		// Desloca o bound pela posicao do componente principal na celula.
		rect.x += mainComponent.getX();

		// Pega a area daquela celula
		Rectangle rect2 = table.getCellRect(row, column, false);

		// Converte para coordenada relativa a celula.
		p.y -= rect2.y;

		// Pega o rect respectivo a celula.
		rect2 = table.getSpanDrawer().getCellRect(row, column, false);
		p.x -= rect2.x;

		boolean inside = rect.contains(p);

		if(inside)
		{
			// Ajusta o bound dependendo da largura preferida
			rect.width = mainComponent.getPreferredSize().width - rect.x
						 + mainComponent.getX();
			inside = rect.contains(p);
		}

		// Elementos folha nao sao considerados.
		if(inside)
		{
			PivotRowAdapter rowAdapter = table.getPivotTableModel().getRowAdapter();
			PivotRowAdapter adapter = PivotUtils.getRowAdapterAt(row, column, rowAdapter);

			if(adapter == null)
			{
				inside = false;
			}
			else
			{
				if(adapter.getTreeTableModel().isLeaf(PivotUtils.getPathForRow(row, column, rowAdapter).getLastPathComponent()))
				{
					inside = false;
				}
			}
		}

		return inside;
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		// Desenha a borda pois ela nao foi delegada para nenhum componente.
		if(originalBorder != null)
		{
			// The border is painted after the children, across the full renderer bounds.
			originalBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Configura o estilo da celula.
	 *
	 * @param component
	 */
	private void configureCellStyle(OlapAssistant summary, Component component, JTable table, int row, int column)
	{
		showExpander = false;
		showIndent = false;
		PivotRowAdapter rowAdapter = ((PivotTable)table).getPivotTableModel().getRowAdapter();
		OlapRowAdapter adapter = (OlapRowAdapter)PivotUtils.getRowAdapterAt(row, column, rowAdapter);
		if(adapter == null)
		{
			return;
		}

		TreePath path = PivotUtils.getPathForRow(row, column, rowAdapter);
		if(path == null)
		{
			return;
		}

		adapter.getTree();

		boolean canExpand = summary.canDrillRow(adapter, path);
		// TreePath counts the root, so a count of 2 means the first level below the root. Such
		// rows get the clickable expander, and deeper rows that can drill only get the indent.
		boolean topAxis = path.getPathCount() == 2;
		boolean drawWithExpander = canExpand && topAxis;
		boolean drawWithIndent = canExpand && !topAxis;

		showExpander = drawWithExpander;
		showIndent = drawWithIndent;

		// Necessario! Pois o icone pode ser compartilhado.
		expanderIcon.setColor(Color.black);
		spacerIcon.setColor(Color.black);

		// Indented rows keep the expander label's space, but the icon color is set to null.
		if(drawWithIndent)
		{
			expanderIcon.setColor(null);
		}

		// Main-component hover takes precedence over the expander, while the spacer color is set
		// independently of both.
		if(row == hoveredRow && column == hoveredColumn)
		{
			if(mainHovered)
			{
				component.setForeground(Color.blue);

				// Compara para reaproveitamento.
				if(hoverFont == null || !component.getFont().equals(hoverFontBase))
				{
					hoverFontBase = component.getFont();
					hoverFont = component.getFont().deriveFont(Font.ITALIC | component.getFont().getStyle());
				}
				component.setFont(hoverFont);
			}
			else if(expanderHovered)
			{
				expanderIcon.setColor(Color.blue);
			}

			if(spacerHovered)
			{
				spacerIcon.setColor(Color.red);
			}
		}
	}

	/**
	 * Define a nova celula em hover e repinta a celula que estava em hover
	 * e a nova celula em hover.
	 *
	 * @param currentRow A linha que estava em hover.
	 * @param newRow A nova linha em hover.
	 * @param currentColumn A coluna que estava em hover.
	 * @param newColumn A nova coluna em hover.
	 * @param table A tabela.
	 */
	private void repaintCells(int currentRow, int newRow, int currentColumn, int newColumn, PivotTable table)
	{
		// The hovered cell is updated here and nowhere else. Passing -1 clears it.
		hoveredRow = newRow;
		hoveredColumn = newColumn;

		// Area da celula que estava em hover.
		Rectangle rect = table.getSpanDrawer().getCellRect(currentRow, currentColumn, false);

		// Area da celula que esta em hover.
		Rectangle rect2 = table.getSpanDrawer().getCellRect(newRow, newColumn, false);

		// Se houver scroll pane.
		JScrollPane pane = table.getScrollPane();
		if(pane instanceof AdvancedJScrollPane)
		{
			int x = ((AdvancedJScrollPane)pane).convertBackX(rect.x);
			int x2 = ((AdvancedJScrollPane)pane).convertBackX(rect2.x);

			rect.x = x;
			rect2.x = x2;
		}

		table.repaint(rect);
		table.repaint(rect2);
	}

	/**
	 * Define o bound e posiciona os componentes internos.
	 *
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		// Ignora quando eh um componente em renderizacao pura.
		if(width == 0 && height == 0)
		{
			// Posiciona o componente principal.
			mainComponent.setBounds(x, y, width, height);

			// Posiciona o spacer.
			getSpacerLabel().setBounds(x, y, width, height);

			return;
		}

		// Calcula o tamanho preferivel do componente main,
		// verificando se ha expander/spacer.
		int expanderWidth = 0;
		int spacerWidth = 0;

		// Define se ha expander.
		if(showExpander || showIndent)
		{
			// Define a largura preferivel do expander.
			expanderWidth = getExpanderLabel().getPreferredSize().width;

			// Define a posicao do expander.
			getExpanderLabel().setBounds(0, 0, expanderWidth, height);
		}

		// Exibe o spacer na celula em hover.
		if(cellHovered)
		{
			// Define a largura preferivel do spacer.
			spacerWidth = getSpacerLabel().getPreferredSize().width;

			// Agora define a posicao do spacer.
			getSpacerLabel().setBounds(width - spacerWidth, 0, spacerWidth, height);
		}

		// Define a largura preferivel do texto dado a largura,
		// descontando o espaco do expander e do spacer.
		width -= expanderWidth + spacerWidth;

		// Posiciona o componente principal.
		mainComponent.setBounds(expanderWidth , 0, width, height);
	}

	/**
	 * Atualiza o estado de hover baseado no MouseEvent fornecido.
	 * Configura as propriedades hoveredRow e hoveredColumn atraves do
	 * metodo repaintCells.
	 *
	 * @param e Um evento de mouse.
	 */
	private void updateHoverState(MouseEvent e, PivotTable table)
	{
		int newRow = -1;
		int newColumn = -1;
		Cursor cursor = Cursor.getDefaultCursor();

		final Point p = e.getPoint();
		int column = table.columnAtPoint(p);
		int row = table.rowAtPoint(p);

		CellSpan span = null;
		if(row != -1)
		{
			// The row and column are moved to the origin of their span, so every cell in a span
			// shares one hover state.
			span = table.getSpanDrawer().getSpanModel().getCellSpanAt(row, column);
		}

		if(span != null)
		{
			row = span.getSpannedRow();
			column = span.getSpannedColumn();
		}

		final boolean prevMainHovered = mainHovered;
		boolean overExpander = expanderHovered;
		boolean overSpacer = false;

		// Verifica as areas na ordem: componente principal, expander, spacer.
		// O expander nao verificado mantem o estado anterior; o spacer nao verificado fica desligado.
		boolean overMainComponent = isOverMainComponent(e, table);
		if(overMainComponent)
		{
			cursor = handCursor;
		}
		else
		{
			overExpander = isOverExpander(e, table);
			if(overExpander)
			{
				cursor = handCursor;
			}
			else
			{
				overSpacer = isOverSpacer(e, table);
			}
		}

		boolean spacerHoverToggled = overSpacer != spacerHovered;

		// Verifica se foi mudado o row/column.
		boolean cellChanged = !(column == hoveredColumn && row == hoveredRow);

		// Verifica se o hover do componente principal ou do expander mudou.
		boolean hoverToggled = overMainComponent != mainHovered || overExpander != expanderHovered;

		// Any change of cell or hovered area triggers a repaint. The cursor is updated only when
		// the main or expander hover toggles, so the spacer never changes the cursor.
		boolean needRepaint = hoverToggled || cellChanged || spacerHoverToggled;

		mainHovered = overMainComponent;
		expanderHovered = overExpander;
		spacerHovered = overSpacer;

		if(needRepaint)
		{
			int prevHoveredRow = hoveredRow;
			int prevHoveredColumn = hoveredColumn;

			repaintCells(prevHoveredRow, row, prevHoveredColumn, column, table);
		}

		if(hoverToggled)
		{
			table.setCursor(cursor);
		}
	}

	/**
	 * Envia a tabela, apos os eventos pendentes, um evento de movimento do mouse
	 * na posicao do evento fornecido, para atualizar o estado de hover.
	 *
	 * @param e Um evento de mouse.
	 * @param table A tabela.
	 */
	private void dispatchClickLater(final MouseEvent e, final PivotTable table)
	{
		// Aguarda para executar a redirecao por ultimo.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// This replays the click position as a MOUSE_MOVED with the same modifiers,
					// which comes back through the table's listeners to handleMouseEvent.
					table.dispatchEvent(new MouseEvent(
											e.getComponent(),
											MouseEvent.MOUSE_MOVED,
											e.getWhen(),
											e.getModifiers(),
											e.getX(),
											e.getY(),
											e.getClickCount(),
											e.isPopupTrigger()));
				}
			});
	}

	public void validate()
	{
		super.validate();
	}

	/**
	 * Label de "fundo". Implementada para pegar a cor do componente principal.
	 */
	private class BackgroundLabel extends DefaultTableCellRenderer
	{
		public Color getBackground()
		{
			// Retorna a cor do componente principal, caso ele ja exista.
			if(mainComponent != null)
			{
				// The expander and spacer labels take the main component's background, so they
				// match the cell's selection and hover color.
				return mainComponent.getBackground();
			}

			return super.getBackground();
		}
	}

}
