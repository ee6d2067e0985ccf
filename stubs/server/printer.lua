-- Stand-in seed data: the company's printer script (lua_scripts row of type printer) that the
-- app's RemotePrinter runs to lay out tickets for the POS terminal; params and query(sql, ...)
-- are given by the app.
-- Lua 5.2 (LuaJ). Returns the ticket text: 32 columns (58 mm paper), lines joined by "\n".

local W = 32
local COMPANY = "DISTRIBUIDORA DEMO S.A."
local DAYS = { "Domingo", "Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado" }
local out = {}

local function str(v) if v == nil then return "" end return tostring(v) end
local function num(v) return tonumber(v) or 0 end
local function p(key) return str(params[key]) end
-- Adds a line, word-wrapped at W columns.
local function add(s)
  s = str(s)
  while #s > W do
    local sp = s:sub(1, W + 1):match(".*() ")
    if sp and sp > 1 then out[#out + 1], s = s:sub(1, sp - 1), s:sub(sp + 1)
    else out[#out + 1], s = s:sub(1, W), s:sub(W + 1) end
  end
  out[#out + 1] = s
end
-- v with d decimals, as string.format("%.2f") gives in C Lua (LuaJ 3.0.1 ignores the precision).
local function fixed(v, d)
  local m = 10 ^ d
  local n = math.floor(math.abs(num(v)) * m + 0.5)
  local f = tostring(n % m)
  local s = tostring(math.floor(n / m)) .. "." .. string.rep("0", d - #f) .. f
  return (num(v) < 0 and n > 0) and ("-" .. s) or s
end
local function money(v) return fixed(v, 2) end
local function qty(v) return (fixed(v, 3):gsub("%.?0+$", "")) end
local function cut(s, n) s = str(s) return #s > n and s:sub(1, n) or s end
local function rpad(s, n) s = cut(s, n) return string.rep(" ", n - #s) .. s end
local function center(s) s = cut(s, W) return string.rep(" ", math.floor((W - #s) / 2)) .. s end
-- One line: left text, then right text flush with the right margin.
local function lr(left, right)
  right = cut(right, W)
  left = cut(left, math.max(W - #right - 1, 0))
  return left .. string.rep(" ", W - #left - #right) .. right
end
local function dashes() add(string.rep("-", W)) end
local function first(sql, ...) return query(sql, ...)[1] end
local function value(sql, ...) local r = first(sql, ...) return r and num(r.v) or 0 end
-- SQL that formats an epoch-seconds column as a local date (and time).
local function date(col) return "strftime('%d/%m/%Y'," .. col .. ",'unixepoch','localtime')" end
local function datetime(col) return "strftime('%d/%m/%Y %H:%M'," .. col .. ",'unixepoch','localtime')" end
local function now() local r = first("select strftime('%d/%m/%Y %H:%M','now','localtime') as now") return r and str(r.now) or "" end
local function header(title) add(center(title)) add(center(COMPANY)) add("Fecha: " .. now()) dashes() end
local function storageHeader(title)
  header(title)
  local s = first("select description from storages where code=?", p("storageCode")) or {}
  add("Bodega: " .. p("storageCode") .. " " .. str(s.description))
  dashes()
end
local function signatures(a, b) add("") add("") add(lr(string.rep("_", 14), string.rep("_", 14))) add(lr(a, b)) end
-- Rows of code, description and a quantity column, a line when there are none, and the count.
local function articles(rows, column, none, more)
  for _, r in ipairs(rows) do
    add(lr(str(r.code) .. " " .. str(r.description), qty(r[column])))
    if more then more(r) end
  end
  if #rows == 0 then add(none) end
  dashes()
  add("Total articulos: " .. #rows)
end

local reports = {}

function reports.test()
  add(center("PAGINA DE PRUEBA"))
  add(center(COMPANY))
  add("Fecha: " .. now())
  add("12345678901234567890123456789012")
  add("Lorem ipsum dolor sit amet, consectetur adipisicing elit.")
end

function reports.invoice()
  local inv = first("select a.*," .. datetime("a.create_date") .. " as date_text,b.name as customer_name," ..
    "b.identity_ as customer_identity,c.street1,c.street2,c.phone,e.name as user_name,g.days as payment_days," ..
    "f.name as office_name,f.print_bottom,f.print_credit_bottom from invoices a " ..
    "left join customers b on b.code=a.customer_code " ..
    "left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code " ..
    "left join payment_methods g on g.code=a.payment_method_code left join users e on e.code=a.user_code " ..
    "left join offices f on f.code=coalesce(c.office_code,b.office_code,e.office_code) where a._id=?", p("invoiceId"))
  if not inv then add(center("DOCUMENTO")) dashes() add("Documento no encontrado: " .. p("invoiceId")) return end
  local t = num(inv.type)
  local isReturn = t == 6 or t == 31
  add(center((t == 1 and "FACTURA") or (t == 3 and "TRANSFERENCIA") or (isReturn and "DEVOLUCION") or "PEDIDO"))
  if inv.office_name then add(center(inv.office_name)) end
  dashes()
  add("Agente: " .. str(inv.user_code) .. " " .. str(inv.user_name))
  add("Documento: " .. str(inv.code))
  add("Fecha: " .. str(inv.date_text))
  if t == 3 then add("Origen: " .. str(inv.org_storage_code)) end
  if t == 3 or isReturn then add("Destino: " .. str(inv.dest_storage_code)) end
  if inv.customer_code then
    add("C.Cli: " .. str(inv.customer_code) .. " " .. str(inv.customer_identity))
    add("Nombre: " .. str(inv.customer_name))
    add("Direccion: " .. str(inv.street1) .. " " .. str(inv.street2))
    if inv.phone then add("Telefono: " .. str(inv.phone)) end
    add("D.Pago: " .. num(inv.payment_days))
  end
  if inv.comment then add("Comentario: " .. str(inv.comment)) end
  dashes()
  -- Each line: description and line value (quantity x price), then quantity x unit price.
  local gross, lineDiscount, taxBase, zeroBase = 0, 0, 0, 0
  local lines = query("select a.*,b.description from invoice_details a left join articles b on b.code=a.article_code " ..
    "where a.invoice_id=? and a.quantity>0.0 order by b.description", p("invoiceId"))
  for _, d in ipairs(lines) do
    local value = num(d.quantity) * num(d.price)
    gross, lineDiscount = gross + value, lineDiscount + num(d.discount)
    if num(d.taxes) > 0 then taxBase = taxBase + num(d.subtotal) else zeroBase = zeroBase + num(d.subtotal) end
    add(lr(str(d.description or d.article_code), money(value)))
    add("  " .. qty(d.quantity) .. " x " .. money(d.price) .. (num(d.discount_p) > 0 and ("  -" .. money(d.discount_p) .. "%") or ""))
  end
  if #lines == 0 then add("Sin detalle") end
  dashes()
  if t == 3 then return end
  -- Rate for the labels: the first applied percentage tax, else the first percentage tax.
  local rate = 0
  for i = 0, 19 do
    if rate == 0 and num(inv["tax" .. i .. "_apply"]) == 1 then
      rate = value("select value as v from taxes where index_=? and is_percentage=1", tostring(i))
    end
  end
  if rate == 0 then rate = value("select value as v from taxes where is_percentage=1 order by index_ limit 1") end
  local pct, dp = math.floor(rate) .. "%", num(inv.discount_p)
  add(lr("Bruto", money(gross)))
  if lineDiscount ~= 0 then add(lr("Dcto. Promoc.", money(lineDiscount))) end
  if dp ~= 0 then add(lr(money(dp) .. "% Desc.", money((gross - lineDiscount) * 0.01 * dp))) end
  add(lr("Base IVA " .. pct, money(taxBase * (1 - 0.01 * dp))))
  add(lr("Base IVA 0%", money(zeroBase * (1 - 0.01 * dp))))
  add(lr("Subtotal", money(inv.subtotal)))
  if num(inv.other_charges) ~= 0 then add(lr("Otros", money(inv.other_charges))) end
  add(lr("IVA " .. pct, money(inv.taxes)))
  add(lr("Total", money(inv.total)))
  dashes()
  if num(inv.payment_days) > 0 and inv.print_credit_bottom then
    add((str(inv.print_credit_bottom):gsub("%%days%%", tostring(num(inv.payment_days)))))
  end
  if t == 1 and inv.print_bottom then add(center(inv.print_bottom)) end
  signatures("Entregado", "Recibido")
end

function reports.payment()
  header("RECIBO DE COBRO")
  local pay = first("select a.*," .. datetime("a.create_date") .. " as date_text,b.name as customer_name," ..
    "b.identity_ as customer_identity,c.name as user_name from balance_debit a left join customers b on b.code=a.customer_code " ..
    "left join users c on c.code=b.user_code where a.code=?", p("paymentCode"))
  if not pay then add("Cobro no encontrado: " .. p("paymentCode")) return end
  local t = num(pay.type)
  local fp = ({ [1] = "EF", [2] = num(pay.expire_date) > num(pay.create_date) and "DF" or "CH", [3] = "RT", [5] = "TR", [6] = "DP" })[t]
  add("Documento: " .. str(pay.doc))
  add("Fecha: " .. str(pay.date_text))
  add("Agente: " .. str(pay.user_name))
  add("C.Cli: " .. str(pay.customer_code) .. " RUC: " .. str(pay.customer_identity))
  add("Nombre: " .. str(pay.customer_name))
  add("Forma de pago: " .. (fp or "?"))
  if pay.number then add("Numero: " .. str(pay.number) .. " " .. str(pay.bank_code)) end
  dashes()
  local total = 0
  local rows = query("select a.amount,b.code," .. date("b.expire_date") .. " as due from balance_debit_payments a " ..
    "inner join balance_debit b on b.code=a.invoice_code where a.payment_code=? order by b.create_date,b.code", p("paymentCode"))
  for i, r in ipairs(rows) do
    add(lr(i .. " " .. str(r.code), money(r.amount)))
    add("  Venc.: " .. str(r.due))
    total = total + num(r.amount)
  end
  if #rows == 0 then add("Sin documentos cobrados") end
  dashes()
  add(lr("Total cobro " .. str(pay.currency_code), money(total)))
  signatures("Entregado", "Recibido")
end

function reports.balance()
  header("ESTADO DE CUENTA")
  local c = first("select a.code,a.identity_,a.name,b.name as user_name,c.description as currency from customers a " ..
    "left join users b on b.code=a.user_code left join currencies c on c.code=a.currency_code where a.code=?", p("customerCode"))
  if not c then add("Cliente no encontrado: " .. p("customerCode")) return end
  add("C.Cli: " .. str(c.code) .. " RUC: " .. str(c.identity_))
  add("Nombre: " .. str(c.name))
  add("Agente: " .. str(c.user_name))
  add("Moneda: " .. str(c.currency))
  dashes()
  local total = 0
  local rows = query("select code,balance," .. date("expire_date") .. " as due from balance_debit " ..
    "where type=0 and customer_code=? and balance>0.001 order by create_date", p("customerCode"))
  for _, r in ipairs(rows) do
    add(lr(str(r.code), money(r.balance)))
    add("  Venc.: " .. str(r.due))
    total = total + num(r.balance)
  end
  if #rows == 0 then add("Sin documentos pendientes") end
  dashes()
  add(lr("Saldo", money(total)))
end

function reports.cashClosing()
  local closed, started = p("closed") == "1", p("started")
  add(center(closed and "CIERRE DIARIO DE TESORERIA" or "INFORMATIVO DE TESORERIA"))
  if closed then add(center("CIERRE DEFINITIVO")) end
  add(center(COMPANY))
  add("Fecha: " .. now())
  local r = first("select " .. datetime("cast(? as integer)") .. " as v", started)
  add("Inicio: " .. (r and str(r.v) or ""))
  -- The route's user; without the route no user filter applies.
  local route = first("select a.user_code,b.name from routes a left join users b on b.code=a.user_code where a.code=?", p("routeCode")) or {}
  local user = str(route.user_code)
  add("Ruta: " .. p("routeCode") .. " Semana: " .. p("") .. " Dia: " .. p("day"))
  add("Agente: " .. user .. " " .. str(route.name))
  local sections = {
    { "COBROS EN EFECTIVO", "1", "" },
    { "CHEQUES A LA FECHA", "2", " and c.expire_date<=c.create_date" },
    { "CHEQUES DIFERIDOS", "2", " and c.expire_date>c.create_date" },
    { "RETENCIONES", "3", "" }, { "TRANSFERENCIAS", "5", "" }, { "DEPOSITOS", "6", "" },
  }
  local sums, any = {}, false
  for i, s in ipairs(sections) do
    sums[i] = 0
    local rows = query("select a.invoice_code,a.amount,b.customer_code from balance_debit_payments a " ..
      "inner join balance_debit b on b.code=a.invoice_code inner join balance_debit c on c.code=a.payment_code " ..
      "where (?='' or c.user_code=?) and c.create_date>=cast(? as integer) and c.type=?" .. s[3] ..
      " order by c.create_date,b.code", user, user, started, s[2])
    if #rows > 0 then
      any = true
      dashes()
      add(s[1])
      for _, row in ipairs(rows) do
        add(lr(str(row.invoice_code) .. " " .. str(row.customer_code), money(row.amount)))
        sums[i] = sums[i] + num(row.amount)
      end
      add(lr("TOTAL", money(sums[i])))
    end
  end
  dashes()
  if not any then add("Sin cobros registrados") end
  local since = " where (?='' or user_code=?) and create_date>=cast(? as integer)"
  local sales = first("select count(*) as n,sum(total) as v from invoices" .. since ..
    " and type in (1,2) and status not in (3,5)", user, user, started) or {}
  add(center("RESUMEN DEL DIA"))
  add(lr("Ventas (" .. num(sales.n) .. " doc.)", money(sales.v)))
  add(lr("COBROS EFECTIVO", money(sums[1] + sums[2])))
  add(lr("PAGOS DIFERIDO", money(sums[3])))
  add(lr("RETEN/TRANS/DEPOS", money(sums[4] + sums[5] + sums[6])))
  add(lr("CREDITO FACTURAS", money(value("select sum(balance) as v from balance_debit" .. since ..
    " and type=0 and balance>0.005", user, user, started))))
  add(lr("FACTURAS", money(value("select sum(amount) as v from balance_debit" .. since .. " and type=0", user, user, started))))
  add(lr("CARTERA VENCIDA", money(value("select sum(balance) as v from balance_debit where (?='' or user_code=?) " ..
    "and type=0 and balance>0.005 and expire_date<=cast(? as integer)", user, user, started))))
  if closed then signatures("Vendedor", "Tesoreria") end
end

function reports.route()
  header("REPORTE DE RUTA")
  local route = first("select a.code,a.description,b.name from routes a left join users b on b.code=a.user_code where a.code=?", p("routeCode"))
  if not route then add("Ruta no encontrada: " .. p("routeCode")) return end
  add("Ruta: " .. str(route.code) .. " " .. str(route.description))
  add("Agente: " .. str(route.name))
  add("Semana: " .. p("") .. " Dia: " .. p("day") .. " " .. (DAYS[num(p("day"))] or ""))
  local rows = query("select a.customer_code,a.customer_address_code,b.name,exists(select 1 from route_detail_visits d " ..
    "where d.customer_code=a.customer_code and d.customer_address_code=a.customer_address_code and d.week=a.week " ..
    "and d.day=a.day) as visited from route_details a inner join customers b on b.code=a.customer_code " ..
    "inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code " ..
    "where a.status=1 and a.route_code=? and a.week=? and a.day=? order by a.sequence", p("routeCode"), p(""), p("day"))
  if #rows == 0 then dashes() add("No se encontraron clientes") end
  local counts = { 0, 0 }
  for pass, title in ipairs(#rows > 0 and { "VISITADOS", "NO VISITADOS" } or {}) do
    dashes()
    add(title)
    for _, c in ipairs(rows) do
      if (num(c.visited) == 1) == (pass == 1) then
        counts[pass] = counts[pass] + 1
        add(cut(str(c.customer_code) .. "-" .. str(c.customer_address_code) .. " " .. str(c.name), W))
      end
    end
    if counts[pass] == 0 then add("Ninguno") end
  end
  dashes()
  add(lr("Visitados", counts[1]))
  add(lr("No visitados", counts[2]))
  add(lr("Total de clientes RUTA", #rows))
end

function reports.inventory()
  storageHeader("SALDO DE PRODUCTOS")
  articles(query("select b.code,b.description,a.stock-coalesce(a.reserved,0) as stock from inventory a " ..
    "inner join articles b on b.code=a.article_code where a.storage_code=? and a.stock-coalesce(a.reserved,0)>0.0 " ..
    "order by b.description", p("storageCode")), "stock", "Sin existencias")
end

function reports.customerinv()
  header("INVENTARIO EN CLIENTE")
  local c = first("select name from customers where code=?", p("customerCode")) or {}
  add("C.Cli: " .. p("customerCode") .. "-" .. p("customerAddressCode"))
  add("Nombre: " .. str(c.name))
  dashes()
  local rows = query("select a.article_code as code,b.description,a.stock from customer_inventory a " ..
    "inner join articles b on b.code=a.article_code where a.customer_code=? and a.customer_address_code=? and a.stock>0 " ..
    "order by b.description,a.article_code", p("customerCode"), p("customerAddressCode"))
  local lots = query("select article_code,lot,quantity from customer_inventory_lots where customer_code=? " ..
    "and customer_address_code=? and quantity>0 order by lot", p("customerCode"), p("customerAddressCode"))
  articles(rows, "stock", "Sin inventario", function(r)
    for _, l in ipairs(lots) do
      if l.article_code == r.code then add(lr("  Lote " .. str(l.lot), qty(l.quantity))) end
    end
  end)
end

function reports.merchinv()
  header("INVENTARIO")
  local inv = first("select a.code," .. date("a.create_date") .. " as date_text,a.customer_code,a.storage_code,b.name," ..
    "c.description as type from merch_inventories a left join customers b on b.code=a.customer_code " ..
    "left join merch_inventory_types c on c._id=a.type where a._id=?", p("merchInvId"))
  if not inv then add("Inventario no encontrado: " .. p("merchInvId")) return end
  add("Documento: " .. str(inv.code))
  add("Tipo: " .. str(inv.type))
  add("Fecha doc.: " .. str(inv.date_text))
  if inv.customer_code then add("Cliente: " .. str(inv.customer_code) .. " " .. str(inv.name)) end
  if inv.storage_code then add("Bodega: " .. str(inv.storage_code)) end
  dashes()
  articles(query("select a.article_code as code,b.description,a.quantity from merch_inventory_details a " ..
    "inner join articles b on b.code=a.article_code where a.merch_inventory_id=? order by b.description",
    p("merchInvId")), "quantity", "Sin articulos")
end

function reports.stats()
  -- Table names picked from fixed lists, never from the parameter's text.
  local dim = ({ article = "articles", category = "categories", family = "families", brand = "brands" })[p("dimension")] or "inv_types"
  local filter = ({ cash = " and invoices.concept=1", credit = " and invoices.concept=2",
    promo = " and coalesce(invoice_details.discount_p,0.0)!=0.0" })[p("tpy")] or ""
  header("VENTAS")
  add("Tipo: " .. (({ ["1"] = "Facturas", ["2"] = "Pedidos", ["3"] = "Transferencias", ["6"] = "Devoluciones",
    ["31"] = "Dev. pedidos" })[p("sale")] or p("sale")) .. " " .. p("tpy"))
  add("Periodo: " .. p("period") .. " Por: " .. p("dimension"))
  dashes()
  local rows = query("select sum(invoice_details.total) as total,sum(invoice_details.quantity) as quantity," ..
    dim .. ".code," .. dim .. ".description from invoice_details left join invoices on invoices._id=invoice_details.invoice_id " ..
    "left join articles on articles.code=invoice_details.article_code " ..
    "left join categories on categories.code=articles.category_code left join families on families.code=articles.family_code " ..
    "left join brands on brands.code=articles.brand_code left join inv_types on inv_types.code=articles.inv_type_code " ..
    "where invoices.confirm_date!=0 and invoices.create_date>=cast(? as integer) and (cast(? as integer)=0 " ..
    "or invoices.create_date<cast(? as integer)) and invoices.status not in (3,5) and invoices.type=?" .. filter ..
    " group by " .. dim .. ".code," .. dim .. ".description order by " .. dim .. ".description",
    p("startDate"), p("endDate"), p("endDate"), p("sale"))
  local total, count = 0, 0
  for _, r in ipairs(rows) do
    local q = num(r.quantity)
    add(lr(str(r.code) .. " " .. str(r.description), money(r.total)))
    add("  " .. qty(q) .. (dim == "articles" and (" x " .. money(num(r.total) / (q == 0 and 1 or q))) or ""))
    total, count = total + num(r.total), count + q
  end
  if #rows == 0 then add("Sin ventas en el periodo") end
  dashes()
  add(lr("Total " .. qty(count), money(total)))
end

function reports.inventoryDifference()
  storageHeader("DIFERENCIA DE INVENTARIO")
  add(rpad("Sistema", 10) .. " " .. rpad("Fisico", 10) .. " " .. rpad("Diferencia", 10))
  -- Available stock of the storage against the counted quantities, per article.
  local rows = query("select x.code,b.description,sum(x.stock) as stock,sum(x.counted) as counted from (" ..
    "select article_code as code,stock-coalesce(reserved,0) as stock,0 as counted from inventory " ..
    "where storage_code=? and stock-coalesce(reserved,0)>0.0 union all " ..
    "select article_code,0,quantity from merch_inventory_details where merch_inventory_id=?) x " ..
    "inner join articles b on b.code=x.code group by x.code,b.description order by x.code",
    p("storageCode"), p("merchInventoryId"))
  for _, r in ipairs(rows) do
    local diff = num(r.counted) - num(r.stock)
    add(cut(str(r.code) .. " " .. str(r.description), W))
    add(rpad(qty(r.stock), 10) .. " " .. rpad(qty(r.counted), 10) .. " " .. rpad(diff == 0 and "" or qty(diff), 10))
  end
  if #rows == 0 then add("Sin articulos") end
  dashes()
  add("Total articulos: " .. #rows)
  signatures("Vendedor", "Supervisor")
end

local report = reports[p("action")]
if not report then return "Unknown report: " .. p("action") end
report()
add("") add("") add("")
return table.concat(out, "\n")
